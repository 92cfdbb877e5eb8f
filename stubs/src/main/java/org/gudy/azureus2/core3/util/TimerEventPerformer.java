/* Stand-in for the Vuze client (the maker's, not used here): what a timer event does. */
package org.gudy.azureus2.core3.util;

public interface TimerEventPerformer {
    void perform(TimerEvent event);
}
