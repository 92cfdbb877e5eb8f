/* Stand-in for the Vuze client (the maker's, not used here): a timer event that repeats until cancelled. */
package org.gudy.azureus2.core3.util;

public class TimerEventPeriodic extends TimerEvent {
}
