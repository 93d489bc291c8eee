package se.braveto.identityserver.haapi.android.ui.widget.models

/**
 * A contract representing the BankId model that UI elements present in order for the user to interact
 * with and complete the Bank Id authentication.
 *
 * It adds nothing to [PollingModel], so the user can inject their own implementation by
 * inheriting from [PollingModel].
 */
interface BankIdModel : PollingModel
