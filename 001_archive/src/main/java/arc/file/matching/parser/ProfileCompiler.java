package arc.file.matching.parser;

import archive.Profile;

import java.io.Reader;
import java.util.Stack;

/**
 * Only the parser's first-set tables are in this build; the productions of the import-profile
 * language are not. compileProfile is a plain stand-in that refuses every profile text, so a
 * profile loaded by name fails with ExSyntaxError; the built-in profiles need no compiling.
 */
public class ProfileCompiler {
private static Stack stack = new Stack();
// Parser token masks
static private int[] firstSetMask0=null;
static private int[] firstSetMask1=null;
static private int[] firstSetMask2=null;
static {
	// The three mask arrays are filled once, when the class loads, before any use of the class.
	initFirstSetMask0();
	initFirstSetMask1();
	initFirstSetMask2();
}

  public static final String empty = new String();

  public static Profile compileProfile(Reader in) throws ExSyntaxError {
    throw new ExSyntaxError("import profiles cannot be compiled in this build");
  }

	static private void initFirstSetMask0() {
		// The three mask arrays are indexed in parallel, so they must keep the same length and
		// order; an entry changed in one must match the others.
		firstSetMask0 = new int[] {0,1048576,0,0,0,16384,0,0,16384,0,0,0,-2147483648,268435456,0,536870912,2097152,0,0,0,0,0,524288,0,0,0,16777216,0,0,0,0,0,33554432,524288,0,0,0,33554432,524288,0,0,0,33554432,524288,0,0,0,0,33554432,524288,0,0,8388608,0,0,0,0,0,0,0,0,68157440,37748736,0,524288,0,0,262144,196608,196608,67108864,0,0,0,0,0,68157440,0,67108864,67108864,68157696,536871168,0,0,0,0,0,16384,};
	}	
	static private void initFirstSetMask1() {
		firstSetMask1 = new int[] {1073741824,0,131072,4096,2097152,0,0,0,0,1,1,2048,0,0,16384,0,0,0,0,8388608,262144,0,0,1024,536870912,4,0,1024,2048,0,2,8192,0,0,1024,2048,524288,0,0,1024,2048,536870912,0,0,1024,2048,268435456,0,0,0,1024,2048,0,0,2048,0,8192,67108864,512,0,0,8388644,524546,8192,0,536870912,64,0,0,0,4,0,0,536870912,64,524288,41943076,33554432,4,4,4,0,4194304,0,0,0,0,0,};
	}	
	static private void initFirstSetMask2() {
		firstSetMask2 = new int[] {0,0,0,0,0,0,64,64,0,0,0,0,0,0,0,0,0,65536,128,0,0,16416,0,0,0,0,0,0,0,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2,0,0,0,0,0,16416,0,16416,0,0,0,16384,1024,0,0,0,0,0,0,16640,0,0,0,130023424,4096,0,0,0,0,0,0,0,0,0,32768,262144,524288,3162112,3162112,0,};
	}	


}
