/*
 * Shows one problem: the title, the messages and the links. The problem comes from the arguments
 * each time the view is created, and handleProblemModel shows any later problem in the same views.
 * When the problem has no messages, its plain message is shown as a single error.
 */
package se.braveto.identityserver.haapi.android.ui.widget.layouts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import se.braveto.identityserver.haapi.android.ui.widget.R
import se.braveto.identityserver.haapi.android.ui.widget.components.InfoView
import se.braveto.identityserver.haapi.android.ui.widget.internal.configureVerticalSeparation
import se.braveto.identityserver.haapi.android.ui.widget.internal.models.InfoMessage
import se.braveto.identityserver.haapi.android.ui.widget.models.InfoMessageModel
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel
import se.braveto.identityserver.haapi.android.ui.widget.models.MessageStyleAttribute
import se.braveto.identityserver.haapi.android.ui.widget.models.ProblemModel

/**
 * Shows a [ProblemModel] that no other fragment took: its title, its messages (or else its message) and its
 * links. A later problem replaces the one shown.
 */
open class ProblemFragment @JvmOverloads constructor(
    @LayoutRes layoutId: Int = R.layout.hui_fragment_problem
) : HaapiFlowFragment<ProblemModel>(layoutId) {

    /**
     * Looked up on each access, so it is null before the view exists and after it is destroyed.
     */
    private val titleTextView: TextView?
        get() = view?.findViewById(R.id.hui_fragment_problem_title_text_view)

    private val infoView: InfoView?
        get() = view?.findViewById(R.id.hui_fragment_problem_info_view)

    private val linksRecyclerView: RecyclerView?
        get() = view?.findViewById(R.id.hui_fragment_problem_links_recycler_view)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linksRecyclerView?.let {
            configureVerticalSeparation(it, R.styleable.Theme_Haapi_Ui_Widget_BaseTheme_huiRecyclerViewLinkVerticalSpacing, 0)
        }
        // The later problems passed to handleProblemModel are not stored, so a recreated view
        // shows the problem from the arguments.
        showProblem(extractUIModelFromArguments())
    }

    override fun handleProblemModel(problemModel: ProblemModel): Boolean {
        // super stops the loading left by the last link or action before the new problem is shown.
        super.handleProblemModel(problemModel)
        showProblem(problemModel)
        // Returning true keeps this fragment in place, so the host does not show the problem
        // another way.
        return true
    }

    override fun handleInfoMessageModels(infoMessageModels: List<InfoMessageModel>) =
        showInfoMessages(infoView, infoMessageModels)

    override fun handleLinkItemModels(linkItems: List<LinkItemModel>) = showLinks(linksRecyclerView, linkItems)

    private fun showProblem(problemModel: ProblemModel) {
        // A null or empty title hides the title view and does not leave an empty line.
        titleTextView?.text = problemModel.title
        titleTextView?.visibility = if (problemModel.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // For a problem with no messages, this builds one ERROR message from problemModel.message.
        handleInfoMessageModels(
            problemModel.messageItems.ifEmpty { listOf(InfoMessage(problemModel.message, MessageStyleAttribute.ERROR)) }
        )
        // showLinks hides the list when the problem has no links.
        handleLinkItemModels(problemModel.linkItems)
    }

    companion object {
        /**
         * The model is put in the arguments, and onViewCreated reads it back from there.
         */
        fun newInstance(model: ProblemModel, @LayoutRes layoutId: Int = R.layout.hui_fragment_problem): ProblemFragment =
            ProblemFragment(layoutId).apply {
                arguments = uiModelBundle(model)
            }
    }
}
