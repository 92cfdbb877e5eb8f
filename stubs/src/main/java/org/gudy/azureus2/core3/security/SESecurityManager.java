/* Stand-in for the Vuze client (the maker's, not used here): the classes on the calling thread's stack: index 0
 * is this class, 1 its caller, 2 the caller's caller. */
package org.gudy.azureus2.core3.security;

public class SESecurityManager {
    public static Class[] getClassContext() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass).toArray(Class[]::new));
    }
}
