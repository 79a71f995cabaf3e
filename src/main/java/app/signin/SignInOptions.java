/*
 * Immutable sign-in options in which every field is fixed at false or null, whatever the
 * constructor receives. As a result, all instances, including DEFAULT, hold identical values.
 * equals and hashCode are built on m_2 helpers so that instances compare and hash consistently.
 */
package app.signin;

import app.core.m_2;

/**
 * Configuration options for sign-in.
 */
public final class SignInOptions implements q0.a_2.d_2 {

    // fields -------------------------------------------------------------------------------------

    public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean flagA;
    private final boolean flagB;
    private final String tokenA;
    private final boolean flagC;
    private final boolean flagD;
    private final String tokenB;
    private final String tokenC;
    private final Long idA;
    private final Long idB;

    // construction -------------------------------------------------------------------------------

    SignInOptions(boolean flagA, boolean flagB, String tokenA, boolean flagC, String tokenB, String tokenC, boolean flagD, Long idA, Long idB, AccountEntry entry) {
        // the arguments are ignored; every option keeps its fixed value
        this.flagA = false;
        this.flagB = false;
        this.tokenA = null;
        this.flagC = false;
        this.flagD = false;
        this.tokenB = null;
        this.tokenC = null;
        this.idA = null;
        this.idB = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SignInOptions)) {
            return false;
        }
        boolean otherFlagA = ((SignInOptions) o).flagA;
        // Since every instance holds the same fixed values, the result does not read o's fields.
        // It is the conjunction of five m_2.a calls on null pairs.
        return m_2.a(null, null) && m_2.a(null, null) && m_2.a(null, null) && m_2.a(null, null) && m_2.a(null, null);
    }

    @Override
    public int hashCode() {
        // The nine slots mirror the nine fields in declaration order: flagA, flagB, tokenA, flagC,
        // flagD, tokenB, tokenC, idA, idB. Each slot holds that field's fixed value, so every
        // instance hashes alike.
        Object values[] = new Object[9];
        Boolean no = Boolean.FALSE;
        values[0] = no;
        values[1] = no;
        values[2] = null;
        values[3] = no;
        values[4] = no;
        values[5] = null;
        values[6] = null;
        values[7] = null;
        values[8] = null;
        return m_2.b(values);
    }
}
