/*
 * Static helpers for object arrays: membership, a numbered text dump, dropping blank entries and
 * rejoining the tail from an index, used to split ls lines into fields.
 */
package de.welvera.copyleft.utils;

import java.util.ArrayList;

public class Array {
    public static boolean contains(Object[] arr, Object obj){
        for (Object o : arr) {
            if (o.equals(obj))
                return true;
        }
        return false;
    }

    public static String toString(Object[] arr){
        String output="\t{\n";
        int i=1;
        for (Object entry : arr) {
            output+="\t\t"+i+"\t"+entry.toString()+"\n";
            i++;
        }
        output+="\t}\n";
        return output;
    }

    /**
     * An entry counts as blank when its toString is empty after trimming.
     */
    public static Object[] clean(Object[] arr){
        ArrayList out = new ArrayList();
        for (Object entry : arr)
            if(!entry.toString().trim().equals(""))
                out.add(entry);
        return out.toArray();
    }

    /**
     * Joins from index "from" with single spaces; a start at or past the end gives an empty
     * string.
     */
    public static String getInArrayFrom(Object[] arr, int from) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < arr.length; i++) {
            sb.append(" "+arr[i].toString());
        }
        return sb.toString().trim();
    }
}
