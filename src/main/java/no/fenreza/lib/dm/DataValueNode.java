/*
 * Holds one named value in the data tree, optionally bound to a MetaItemNode that fixes its type,
 * read-only flag and validity rule. Writes go through setValue, which converts strings and numbers
 * to the meta type and raises the inherited modified flag only on a real change, while setMetaImpl
 * refuses a meta whose type class differs from the current value. The typed getters answer only
 * for the node's own name: the throwing forms report a name mismatch, a null value or a type
 * mismatch, and the defaulting forms fall back to the caller's default. When the meta carries a
 * type, that type, not the value's runtime class, decides what a getter may return.
 */
package no.fenreza.lib.dm;

public class DataValueNode extends DataNode {

    /**
     * Null until a meta is bound; setValue and every typed getter consult it first.
     */
    MetaItemNode meta = null;
    private Object value;

    public DataValueNode(String name, Object value) {
        super(name);
        this.value = value;
    }

    /**
     * Takes its name from the meta; the value is not checked against the meta type here, unlike in
     * setMetaImpl.
     */
    public DataValueNode(MetaItemNode meta, Object value) {
        super(meta.name);
        this.value = value;
        this.meta = meta;
    }

    @Override
    public DataNode cloneNode(boolean modifiedOnly) {
        // The copy gets the name and current value but no meta binding.
        return new DataValueNode(name, value);
    }

    @Override
    boolean setMetaImpl(MetaNode meta) {
        if (meta == null) {
            this.meta = null;
            return true;
        } else if (meta instanceof MetaItemNode) {
            MetaItemNode min = (MetaItemNode) meta;
            // Binding succeeds when the meta is untyped, the value is null, or the value's class
            // is exactly the type's class; an Integer value against a LONG meta is refused, since
            // no subclass or widening match is tried.
            if (min.type == null || value == null || value.getClass() == min.type.DataClass) {
                this.meta = min;
                return true;
            } else {
                return false;
            }
        } else {
            // A group or other meta kind cannot describe a single value, so binding is refused.
            return false;
        }
    }

    @Override
    public MetaNode getMetaNode() {
        return meta;
    }

    public MetaItemNode getMetaItem() {
        return meta;
    }

    @Override
    public boolean isValid() {
        if (meta == null) {
            return true;
        } else {
            // Validity, including null handling and any range rules, is decided by the meta; an
            // unbound node is always valid.
            return meta.isValid(value);
        }
    }

    @Override
    DataValueNode getValueSelf(String name) {
        // A null name acts as a wildcard, so a lookup without a name returns this node.
        if (name == null || name.equals(this.name)) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    boolean contains(DataPredicate predicate) {
        // A value node has no children, so the predicate applies only once its path has been
        // consumed down to this node; any remaining path segment means no match.
        String frontId = predicate.getFrontPathName();
        if (frontId == null || frontId.equals(""))
            return predicate.evaluate(this);
        else
            return false;
    }

    boolean evaluate(BooleanOp op, String val) {
        Boolean result;

        // A numeric meta type parses the operand with that same type, so both sides are compared
        // as numbers, e.g. an INTEGER node holding 7 against "10".
        if (meta != null && meta.type != null && meta.type.isNumber) {
            // Compare as numbers using meta item type
            result = op.evalNum((Number) value, (Number) meta.type.parseString(val));
        } else {
            // Compare as strings first
            result = value == null ? null : op.eval(value.toString(), val);
            // A null from the string comparison is taken to mean the operator does not work on
            // strings; the fallback then compares both sides as numbers, and a parse failure
            // leaves result null.
            if (result == null && value != null) {
                // Compare as numbers
                try {
                    result = op.evalNum(value instanceof Number ? (Number) value : Double.parseDouble(value.toString()), Double.parseDouble(val));
                } catch (NumberFormatException e) {
                }
            }
        }
        // Reached for a null value with no numeric meta, or when neither the string nor the
        // numeric comparison applied.
        if (result == null) {
            throw new UnsupportedOperationException("DateItem " + name + "doesn't support operation " + op + " on Strings");
        }
        return result;
    }

    boolean setValue(Object val, boolean internal) {
        if (meta != null) {
            // Internal callers may write read-only items; outside callers are refused.
            if (meta.readOnly && !internal) {
                return false;
            }
            // Conversion happens only when the class differs: with an INTEGER meta, "42" becomes
            // Integer 42, a Double 3.7 becomes 3 through intValue, "4x" parses to null and the
            // write is refused, and any other object type is refused outright.
            if (meta.type != null && val != null && meta.type.DataClass != val.getClass()) {
                if (val instanceof String) {
                    val = meta.type.parseString((String) val);
                } else if (val instanceof Number) {
                    val = meta.type.parseNumber((Number) val);
                } else {
                    return false;
                }
                if (val == null) {
                    return false;
                }
            }
        }
        // The three branches mark the node modified only when the stored value really changes:
        // null to non-null, non-null to null, or two unequal values; writing an equal value leaves
        // modified untouched but still returns true.
        if (val == null && value != null) {
            value = val;
            modified = true;
        } else if (val != null && value == null) {
            value = val;
            modified = true;
        } else if (val != null && value != null && !value.equals(val)) {
            value = val;
            modified = true;
        }
        return true;
    }

    @Override
    boolean setValueImpl(String name, Object value, boolean internal) {
        // Returns false without writing when the name is not this node's.
        return (name.equals(this.name) ? setValue(value, internal) : false);

    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean getBoolean(String name) throws DataNotFoundException {
        // The exception carries 0 for a name mismatch, 2 for a null value and 1 when the value is
        // not of the wanted type.
        if (!name.equals(this.name)) {
            throw new DataNotFoundException(name, 0);
        } else if (value == null) {
            throw new DataNotFoundException(name, 2);
        } else if (meta != null && meta.type != null) {
            if (meta.type == MetaItemNode.DataType.BOOLEAN) {
                return (Boolean) value;
            }
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new DataNotFoundException(name, 1);
    }

    /**
     * Same type rules as the throwing form, but a null or mismatched value returns defaultVal
     * instead of throwing.
     */
    boolean getBoolean(boolean defaultVal) {
        if (value != null) {
            if (meta != null && meta.type != null) {
                if (meta.type == MetaItemNode.DataType.BOOLEAN) {
                    defaultVal = (Boolean) value;
                }
            } else if (value instanceof Boolean) {
                defaultVal = (Boolean) value;
            }
        }
        return defaultVal;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultVal) {
        return (name.equals(this.name) ? getBoolean(defaultVal) : defaultVal);
    }

    int getInt(int defaultVal) {
        if (value != null) {
            if (meta != null && meta.type != null) {
                if (meta.type.isNumber) {
                    // intValue truncates and narrows, so a DOUBLE 2.9 yields 2 and longs beyond
                    // int range wrap.
                    defaultVal = ((Number) value).intValue();
                }
            } else if (value instanceof Number) {
                defaultVal = ((Number) value).intValue();
            }
        }
        return defaultVal;
    }

    @Override
    public int getInt(String name, int defaultVal) {
        return (name.equals(this.name) ? getInt(defaultVal) : defaultVal);
    }

    @Override
    public long getLong(String name) throws DataNotFoundException {
        if (!name.equals(this.name)) {
            throw new DataNotFoundException(name, 0);
        } else if (value == null) {
            throw new DataNotFoundException(name, 2);
        } else if (meta != null && meta.type != null) {
            if (meta.type.isNumber) {
                // Any numeric meta type answers, converted with longValue; a non-numeric meta type
                // leads to the type-mismatch exception.
                return ((Number) value).longValue();
            }
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        throw new DataNotFoundException(name, 1);
    }

    long getLong(long defaultVal) {
        if (value != null) {
            if (meta != null && meta.type != null) {
                if (meta.type.isNumber) {
                    defaultVal = ((Number) value).longValue();
                }
            } else if (value instanceof Number) {
                defaultVal = ((Number) value).longValue();
            }
        }
        return defaultVal;
    }

    @Override
    public long getLong(String name, long defaultVal) {
        return (name.equals(this.name) ? getLong(defaultVal) : defaultVal);
    }

    @Override
    public float getFloat(String name) throws DataNotFoundException {
        if (!name.equals(this.name)) {
            throw new DataNotFoundException(name, 0);
        } else if (value == null) {
            throw new DataNotFoundException(name, 2);
        } else if (meta != null && meta.type != null) {
            if (meta.type.isNumber) {
                // Mirrors getLong but converts with floatValue, so a DOUBLE or LONG value may lose
                // precision.
                return ((Number) value).floatValue();
            }
        } else if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        throw new DataNotFoundException(name, 1);
    }

    float getFloat(float defaultVal) {
        if (value != null) {
            if (meta != null && meta.type != null) {
                if (meta.type.isNumber) {
                    defaultVal = ((Number) value).floatValue();
                }
            } else if (value instanceof Number) {
                defaultVal = ((Number) value).floatValue();
            }
        }
        return defaultVal;
    }

    @Override
    public float getFloat(String name, float defaultVal) {
        return (name.equals(this.name) ? getFloat(defaultVal) : defaultVal);
    }

    @Override
    public double getDouble(String name) throws DataNotFoundException {
        if (!name.equals(this.name)) {
            throw new DataNotFoundException(name, 0);
        } else if (value == null) {
            throw new DataNotFoundException(name, 2);
        } else if (meta != null && meta.type != null) {
            if (meta.type.isNumber) {
                return ((Number) value).doubleValue();
            }
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new DataNotFoundException(name, 1);
    }

    double getDouble(double defaultVal) {
        if (value != null) {
            if (meta != null && meta.type != null) {
                if (meta.type.isNumber) {
                    defaultVal = ((Number) value).doubleValue();
                }
            } else if (value instanceof Number) {
                defaultVal = ((Number) value).doubleValue();
            }
        }
        return defaultVal;
    }

    @Override
    public double getDouble(String name, double defaultVal) {
        return (name.equals(this.name) ? getDouble(defaultVal) : defaultVal);
    }

    @Override
    public String getString(String name) throws DataNotFoundException {
        if (!name.equals(this.name)) {
            throw new DataNotFoundException(name, 0);
        } else if (value == null) {
            // Unlike the other throwing getters, a null value returns null instead of raising code
            // 2.
            return null;
        } else if (meta != null && meta.type != null) {
            if (meta.type == MetaItemNode.DataType.STRING) {
                return (String) value;
            }
        } else if (value instanceof String) {
            return (String) value;
        }
        throw new DataNotFoundException(name, 1);
    }

    String getStr(String defaultVal) {
        // A null value yields null, not defaultVal; defaultVal is returned only for a non-null
        // value that is not a string under the type rules.
        return ((value == null) ? null : ((meta != null && meta.type != null) ? ((meta.type
                == MetaItemNode.DataType.STRING) ? (String) value : defaultVal)
                : ((value instanceof String) ? (String) value : defaultVal)));
    }

    @Override
    public String getString(String name, String defaultVal) {
        return (name.equals(this.name) ? getStr(defaultVal) : defaultVal);
    }

    @Override
    public boolean process(Traverser t) {
        // Double dispatch: the traverser receives this node as an item.
        return t.processItem(this);
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return name + "=" + value;
    }

}
