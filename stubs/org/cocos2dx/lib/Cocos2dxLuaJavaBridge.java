// Stand-in for the cocos2d-x engine's Lua-Java bridge, whose real side is native Lua:
// it keeps, for each retained function id, the strings that function was handed, and prints them.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
	public static final Map<Integer, List<String>> HANDED = new HashMap<Integer, List<String>>();

	public static void retainLuaFunction(int luaFunctionId) {
		if (!HANDED.containsKey(luaFunctionId)) {
			HANDED.put(luaFunctionId, new ArrayList<String>());
		}
	}

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		List<String> handed = HANDED.get(luaFunctionId);
		if (handed == null) {
			System.out.println("Lua function " + luaFunctionId + " is not retained: \"" + value + "\" is lost");
			return;
		}
		handed.add(value);
		System.out.println("Lua function " + luaFunctionId + " handed \"" + value + "\"");
	}
}
