/*
 * Combines the key-and-label item contract with the InteractionAction contract in one type.
 */
package se.braveto.identityserver.haapi.android.ui.widget.models

interface InteractionItemAction: InteractionItem, InteractionAction
