/*
 * Null-tolerant hash combining and a small builder for toString output. The hashCode overloads
 * build on each other: the one-argument form maps null to 0, and the two- and three-argument forms
 * add weighted hashes of their arguments. toStringHelper captures the caller's class. addValue
 * records name/value pairs in order, the omit settings filter them, and toString renders the
 * result.
 */
package jp.co.solnevan.mtl.pocketcalendar.v2.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 比較処理を行うユーティリティクラス
 */
public class ObjectUtil {

    /**
     * 与えられたパラメータがnullかどうかを判定する
     *
     * @param o 比較対象
     * @return nullの場合0を返す。それ以外は自身のhashCodeを返却する
     */
    public static int hashCode(Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    /**
     * Returns hash(o1) + 11 * hash(o2), wrapping around on int overflow; for example, hashes 5 and
     * 2 give 5 + 22 = 27.
     */
    public static int hashCode(Object o1, Object o2) {
        int result = 0;
        result += hashCode(o1);
        result += hashCode(o2) * 11;
        return result;
    }

    /**
     * Adds 13 * hash(o3) to the two-argument result; hashes 5, 2 and 1 give 27 + 13 = 40.
     */
    public static int hashCode(Object o1, Object o2, Object o3) {
        int result = hashCode(o1, o2);
        result += hashCode(o3) * 13;
        return result;
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass());
    }

    public static class ToStringHelper {
        private final Class clazz;
        private boolean omitNullValues = false;
        private Object omitValue = null;
        /**
         * Flat list that alternates name and value, so pair i has its name at index 2i and its
         * value at 2i+1; addValue always adds both, which keeps this pairing.
         */
        private List values = new ArrayList();

        private String getSimpleClassName() {
            String className = clazz.getName();
            // Keeps the text after the last dot, so a nested class keeps its Outer$Inner form;
            // with no dot, lastIndexOf gives -1 and the whole name is kept.
            int lastDot = className.lastIndexOf(".");
            return className.substring(lastDot + 1);
        }

        public ToStringHelper addValue(String name, Object object) {
            values.add(name);
            values.add(object);
            return this;
        }

        public ToStringHelper omitNullValues() {
            omitNullValues = true;
            return this;
        }

        public ToStringHelper omitValue(Object object) {
            this.omitValue = object.toString();
            return this;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(getSimpleClassName()).append("{");

            boolean needsSeparator = false;
            // Example: addValue("a", 1).addValue("b", null) on a Foo gives Foo{a=1,b=null}, or
            // Foo{a=1} after omitNullValues.
            for (int i = 0; i < values.size(); i += 2) {
                String name = (String) values.get(i); // name
                Object value = values.get(i + 1); // value

                if (omitNullValues && value == null) {
                    continue;
                }

                // The comparison uses string forms, so omitValue(0) skips both an Integer 0 and
                // the string "0".
                if (omitValue != null && value != null && omitValue.equals(value.toString())) {
                    continue;
                }

                if (needsSeparator) {
                    result.append(",");
                }

                result.append(name).append("=").append(String.valueOf(value));
                needsSeparator = true;
            }
            result.append("}");

            return result.toString();
        }

        private ToStringHelper(Class cl) {
            this.clazz = cl;
        }
    }
}
