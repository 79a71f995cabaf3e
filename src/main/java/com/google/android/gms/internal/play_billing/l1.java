/*
 * A singleton factory that handles only classes assignable to o1. For those, it returns the p2
 * produced by passing the class to o1.k and calling y(3, null, null) on the result. Any other
 * class is rejected.
 */
package com.google.android.gms.internal.play_billing;

final class l1 implements q2
{
    private static final l1 a;
    
    private l1() {
    }
    
    public static l1 c() {
        return l1.a;
    }
    
    @Override
    public final p2 a(final Class clazz) {
        // Any exception from the lookup is rethrown as a RuntimeException that names the class,
        // while the original is kept as its cause.
        if (o1.class.isAssignableFrom(clazz)) {
            try {
                return (p2)o1.k(clazz.asSubclass(o1.class)).y(3, null, null);
            }
            catch (final Exception ex) {
                throw new RuntimeException("Unable to get message info for ".concat(clazz.getName()), ex);
            }
        }
        throw new IllegalArgumentException("Unsupported message type: ".concat(clazz.getName()));
    }
    
    @Override
    public final boolean b(final Class clazz) {
        return o1.class.isAssignableFrom(clazz);
    }
    
    static {
        a = new l1();
    }
}
