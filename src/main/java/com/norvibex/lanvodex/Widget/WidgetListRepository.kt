package com.norvibex.lanvodex.Widget

/**
 * Domain repository for the widget list: the rows currently in the widget
 * and the rows offered by the selector.
 */
interface WidgetListRepository {
    /**
     * Both suspend so implementations can move blocking queries off the caller's thread.
     */
    suspend fun widgetRows(): List<WidgetListRow>
    suspend fun selectorRows(): List<WidgetListRow>
}
