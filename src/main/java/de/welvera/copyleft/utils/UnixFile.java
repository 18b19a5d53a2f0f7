/*
 * Parses lines of ls -l style output by splitting on spaces and picking columns, and converts
 * between three-character rwx triplets and their octal digit values.
 */
package de.welvera.copyleft.utils;

public class UnixFile {
    /**
     * After blanks are removed, column 0 is the mode, 1 the link count, 2 the owner and 3 the
     * group.
     */
    public static String getOwner(String line){
       Object[] lineArr = Array.clean(line.split(" "));
       return lineArr[2].toString().trim();
    }

    public static String getGroup(String line){
       Object[] lineArr = Array.clean(line.split(" "));
       return lineArr[3].toString().trim();
    }
    
    public static String getFileName(String line){
        // Lines under 12 characters, such as a short total line, or lacking a space right after
        // the 10-character mode string, give an empty name.
        if(line.length() < 12 || !line.substring(10,12).contains(" ")) return "";
        int flagpos = line.indexOf(":");
        // For a symbolic link only the part before " -> " is used, so the name excludes its
        // target.
        if (line.indexOf(" -> ") > 1){
            String[] arr = line.split(" -> ");
            return Array.getInArrayFrom(Array.clean(arr[0].split(" ")), 8);
        }else if(flagpos==-1){
            // Fields from index 8 on form the name, rejoined with single spaces, so a run of
            // spaces inside a name becomes one.
            return Array.getInArrayFrom(Array.clean(line.split(" ")), 8);
        }else if(flagpos > 1 && line.length() > 40 && line.substring(flagpos,flagpos+1).equals(":"))
            return line.substring(flagpos+4);
        else
            return "";
    }


    /**
     * Any value outside 0 to 7 also yields "---".
     */
    public static String intToPerm( int permission ){
        switch(permission){
            case 0:
                return "---";
            case 1:
                return "--x";
            case 2:
                return "-w-";
            case 3:
                return "-wx";
            case 4:
                return "r--";
            case 5:
                return "r-x";
            case 6:
                return "rw-";
            case 7:
                return "rwx";
        }
        return "---";
    }


    /**
     * Any triplet not listed, including "---" and ones carrying s or t, returns 0; for example
     * "r-x" returns 5.
     */
    public static int permToInt( String permission ){
        if(permission.equals("--x"))
            return 1;
        if(permission.equals("-w-"))
            return 2;
        if(permission.equals("-wx"))
            return 3;
        if(permission.equals("r--"))
            return 4;
        if(permission.equals("r-x"))
            return 5;
            if(permission.equals("rw-"))
            return 6;
        if(permission.equals("rwx"))
            return 7;
        return 0;
    }
}
