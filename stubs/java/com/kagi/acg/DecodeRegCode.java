// Stand-in for the third-party licence-code decoder, which no registry serves. As a licence
// stand-in it refuses every code: no constant and no user seed are ever decoded.
package com.kagi.acg;

public class DecodeRegCode {
	public DecodeRegCode(boolean debug, String format) {
	}

	public void decode(String code) {
	}

	public String getConstant() {
		return null;
	}

	public String getUserSeed() {
		return null;
	}
}
