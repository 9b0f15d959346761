/*
 * Fills two static int tables of parser token masks once, at class initialization, beside a
 * class-wide Stack.
 */
package arc.function.parser;

import java.util.Stack;

public class FunctionCompiler {
private static Stack stack = new Stack();
// Parser token masks
static private int[] masks0=null;
static private int[] masks1=null;
static {
	initMasks0();
	initMasks1();
}

	static private void initMasks0() {
		masks0 = new int[] {0,0,1048576000,1572864,6291456,-1055819776,-1056868352,-1073711104,-1055819776,0,262144,24576,6144,};
	}	
	static private void initMasks1() {
		masks1 = new int[] {12,3,0,0,0,32,32,32,32,16,0,0,0,};
	}	


}
