/*
 * The three sides from which a lesson view can leave a day.
 */
package ua.lanrovia.customviews.dayview;

public enum ViewExitDirection {
    EXIT_DIRECTION_TOP, EXIT_DIRECTION_RIGHT, EXIT_DIRECTION_LEFT
}
