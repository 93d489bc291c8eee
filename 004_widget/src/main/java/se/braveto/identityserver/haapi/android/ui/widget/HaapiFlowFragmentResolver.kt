/*
 * Picks the HaapiFlowFragment to show for a given UIModel. getFragment looks for a FragmentFactory
 * in the caller-supplied map first and the built-in defaults second. In each map it tries an exact
 * class key before any key the model is an instance of. The chosen factory's create then builds
 * the fragment. Builder gathers custom factories through customize and hands its map to the
 * constructor in build.
 */
package se.braveto.identityserver.haapi.android.ui.widget

import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialFactoryRepositoryImpl
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.CredentialManagerCredentialFactory
import se.braveto.identityserver.haapi.android.ui.widget.internal.credentials.Fido2CredentialFactory
import se.braveto.identityserver.haapi.android.ui.widget.layouts.BankIdFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.FormFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.GenericFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.HaapiFlowFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.PollingFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.ProblemFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.SelectorFragment
import se.braveto.identityserver.haapi.android.ui.widget.layouts.WebAuthnFragment
import se.braveto.identityserver.haapi.android.ui.widget.models.BankIdModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ContinueSameModel
import se.braveto.identityserver.haapi.android.ui.widget.models.FormModel
import se.braveto.identityserver.haapi.android.ui.widget.models.GenericModel
import se.braveto.identityserver.haapi.android.ui.widget.models.PollingModel
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.SelectorModel
import se.braveto.identityserver.haapi.android.ui.widget.models.UIModel
import se.braveto.identityserver.haapi.android.ui.widget.models.WebAuthnOperationModel
import java.util.function.Function

/**
 * With the default empty map, only the built-in factories below are consulted.
 */
@ExperimentalHaapiApi
class HaapiFlowFragmentResolver(
    private val customFragmentResolvers: Map<Class<out UIModel>, FragmentFactory<out UIModel>> = mutableMapOf()
) : FragmentResolver {

    // Custom factories win over defaults; an exact class match wins over a superclass match.
    @Suppress("UNCHECKED_CAST")
    override fun <T : UIModel> getFragment(uiModel: T): HaapiFlowFragment<T> =
        with(
            customFragmentResolvers[uiModel.javaClass]
                ?: customFragmentResolvers.entries.firstOrNull { it.key.isInstance(uiModel) }?.value
                ?: defaultFragmentResolvers[uiModel.javaClass]
                ?: defaultFragmentResolvers.entries.firstOrNull { it.key.isInstance(uiModel) }?.value
        ) {
            // This is null only when neither map has a key equal to, or a supertype of, the
            // model's class. A model type that is not registered anywhere therefore ends in
            // NotImplementedError. If a model is an instance of several keys, firstOrNull takes
            // the first entry in the map's iteration order. For maps built by mapOf or
            // mutableMapOf, that is the order in which the entries were inserted.
            if (this == null) {
                throw NotImplementedError("Expecting to return an HaapiFlowFragment for $uiModel")
            } else {
                (this as FragmentFactory<T>).create(uiModel)
            }
        }

    /**
     * This is read only inside getFragment, so it is initialized by the time any lookup runs, even
     * though it is declared after that method.
     */
    private val defaultFragmentResolvers: Map<Class<out UIModel>, FragmentFactory<out UIModel>> =
        mapOf(
            FormModel::class.java to
                object : FragmentFactory<FormModel> {
                    override fun create(uiModel: FormModel) = FormFragment.newInstance(uiModel)
                },
            SelectorModel::class.java to
                object : FragmentFactory<SelectorModel> {
                    override fun create(uiModel: SelectorModel) = SelectorFragment.newInstance(uiModel)
                },
            BankIdModel::class.java to
                object : FragmentFactory<BankIdModel> {
                    override fun create(uiModel: BankIdModel) = BankIdFragment.newInstance(uiModel)
                },
            PollingModel::class.java to
                object : FragmentFactory<PollingModel> {
                    override fun create(uiModel: PollingModel) = PollingFragment.newInstance(uiModel)
                },
            GenericModel::class.java to
                object : FragmentFactory<GenericModel> {
                    override fun create(uiModel: GenericModel) = GenericFragment.newInstance(uiModel)
                },
            ProblemModel::class.java to
                object : FragmentFactory<ProblemModel> {
                    override fun create(uiModel: ProblemModel) = ProblemFragment.newInstance(uiModel)
                },
            WebAuthnOperationModel::class.java to
                object : FragmentFactory<WebAuthnOperationModel> {
                    override fun create(uiModel: WebAuthnOperationModel): HaapiFlowFragment<WebAuthnOperationModel> {
                        // Each call builds a fresh repository holding both credential factories,
                        // so fragments do not share one repository instance.
                        return WebAuthnFragment.newInstance(
                            model = uiModel,
                            credentialFactoryRepository = CredentialFactoryRepositoryImpl(
                                CredentialManagerCredentialFactory(),
                                Fido2CredentialFactory()
                            )
                        )
                    }
                },
            ContinueSameModel::class.java to
                object : FragmentFactory<ContinueSameModel> {
                    // ContinueSameModel is shown with a FormFragment built from its inner
                    // formModel. The cast only relabels the type parameter: the fragment still
                    // holds the FormModel, not the ContinueSameModel.
                    @Suppress("UNCHECKED_CAST")
                    override fun create(uiModel: ContinueSameModel) =
                       uiModel.formModel.let {
                           if (it != null) {
                               FormFragment.newInstance(it) as HaapiFlowFragment<ContinueSameModel>
                           } else {
                               // A ContinueSameModel without a formModel has no fragment to show,
                               // so it fails the same way an unregistered model does.
                               throw NotImplementedError("Expecting to return an HaapiFlowFragment for $uiModel")
                           }
                       }
                }
        )

    class Builder {
        // Keys are exact classes. Calling customize twice for the same class keeps only the later
        // factory.
        private var resolvingFragmentsForUIModelClass: MutableMap<Class<out UIModel>, FragmentFactory<out UIModel>> =
            mutableMapOf()

        // apply returns the Builder, so calls can be chained, for example
        // customize(A).customize(B).build().
        fun <T : UIModel> customize(uiModelClass: Class<T>, resolve: Function<T, HaapiFlowFragment<T>>) = apply {
            resolvingFragmentsForUIModelClass[uiModelClass] = object : FragmentFactory<T> {
                // Adapting a java.util.function.Function lets Java callers register a resolver
                // without implementing FragmentFactory.
                override fun create(uiModel: T): HaapiFlowFragment<T> = resolve.apply(uiModel)
            }
        }

        // The resolver keeps this same map object, not a copy. Calling customize on this Builder
        // after build therefore also changes what the built resolver returns.
        fun build() = HaapiFlowFragmentResolver(resolvingFragmentsForUIModelClass)
    }

    /**
     * As a fun interface, it can be created from a lambda in Kotlin, for example
     * FragmentFactory<FormModel> { FormFragment.newInstance(it) }.
     */
    fun interface FragmentFactory<T : UIModel> {
        fun create(uiModel: T): HaapiFlowFragment<T>
    }
}
