package com.calvodex.sdpod.v3api.entity;

/**
 * One constraint of a field, read from the "constraints" object of the field configuration: its
 * key (for example "max-len", "lower_case", "nullable") and its value.
 */
public class Constraint {

    /**
     * The constraint keys the code asks for by kind.
     */
    public enum FieldConstraint {
        NULLABLE(EntityFieldConstants.NULLABLE),
        UNIQUE(EntityFieldConstants.UNIQUE),
        INTERNAL(EntityFieldConstants.INTERNAL),
        READONLY(EntityFieldConstants.READONLY),
        EDITABLE(EntityFieldConstants.EDITABLE),
        COLLECTION(EntityFieldConstants.COLLECTION),
        PREFIX("prefix"),
        SUFFIX(EntityFieldConstants.SUFFIX),
        LOWER_CASE("lower_case"),
        TRIM("trim");

        private final String name;

        FieldConstraint(String name) {
            this.name = name;
        }

        /**
         * The key of this constraint in a field's constraint map.
         */
        public String getName() {
            return name;
        }

        /**
         * The key of this constraint in the "constraints" configuration object.
         */
        public String getConstraintStr() {
            return name;
        }
    }

    private final String name;
    private final Object value;

    public Constraint(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
