/*
 * Compares the number returned by the compiler's depthOf for the current entry with a fixed value,
 * using the operator code chosen at construction.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class SizeCompareConstruct extends FileMatcher {
    private int     value;
    private int     op;



    public SizeCompareConstruct(String name, int value, int op) {
        super(name);
        this.value = value;
        this.op    = op;
    }




    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor files) {

        int size = parser.depthOf(files.peekAt(0));

        // Codes 1 to 5 mean equal, greater, greater or equal, less, and less or equal. With value
        // 3 and op 4, a result of 2 matches; any other code never matches.
        switch (op) {
            case 1: //equal
                return size == value;

            case 2: //greater
                return size > value;

            case 3: //greater or equal
                return size >= value;

            case 4: //less
                return size < value;

            case 5: //less or equal
                return size <= value;

            default:
                return false;
        }//end switch
    }



}//end SizeCompareConstruct
