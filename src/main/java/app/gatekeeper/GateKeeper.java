/*
 * Immutable value pairing a gate name with a boolean. Equality and hashing cover both fields, so
 * two instances with the same name and value are interchangeable as map values or set members.
 */
package app.gatekeeper;

import kotlin.jvm.internal.Intrinsics;

public final class GateKeeper {
    public final String name;
    public final boolean value;

    public GateKeeper(String name, boolean value) {
        // Rejects a null name with an exception up front, so name.hashCode() and the name
        // comparison in equals never meet null.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "GateKeeper(name=" + name + ", value=" + value + ")";
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = result * 31 + (value ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GateKeeper)) {
            return false;
        }
        GateKeeper gateKeeper = (GateKeeper) other;
        if (!Intrinsics.areEqual(this.name, gateKeeper.name)) {
            return false;
        } else {
            return this.value == gateKeeper.value;
        }
    }
}
