/*
 * Loads a table of area codes and names from a bundled JSON asset, splits it into province, city
 * and district maps by the shape of each six-digit code, and answers lookups and prefix queries
 * over those sorted maps. One shared instance is created lazily, and loading happens in its
 * constructor.
 */
package com.dorleno.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorleno.entity.AreaObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class AreaManager {

	private static volatile AreaManager instance = null;
	private Context context;
	private String areaFileName = "Area.js";
	private TreeMap<String, AreaObject> provinces;
	private TreeMap<String, AreaObject> cities;
	private TreeMap<String, AreaObject> districts;

	private String defaultCode = "000000";

	private AreaManager(Context c) {
		context = c;
		load();
	}

	public static synchronized AreaManager getInstance(Context c) {
		if (instance == null) {
			instance = new AreaManager(c);
		}
		return instance;
	}

	private static SortedMap<String, AreaObject> subMapByPrefix(
			NavigableMap<String, AreaObject> map, String prefix) {
		// The range from prefix up to prefix followed by Character.MAX_VALUE holds every key
		// starting with prefix, such as 110100 for prefix 11; the result is a view backed by the
		// map.
		return map.subMap(prefix, prefix + Character.MAX_VALUE);
	}

	private void load() {
		AssetManager assetManager = context.getAssets();
		JsonObject areaJson = new JsonObject();
		provinces = new TreeMap<String, AreaObject>();
		cities = new TreeMap<String, AreaObject>();
		districts = new TreeMap<String, AreaObject>();
		try {
			InputStreamReader reader = new InputStreamReader(assetManager.open(areaFileName));
			try {
				areaJson = (new JsonParser()).parse(reader).getAsJsonObject();
			} finally {
				reader.close();
			}
			for (Map.Entry<String, JsonElement> entry : areaJson.entrySet()) {
				Integer code = Integer.parseInt(entry.getKey());
				// A code ending in 0000, such as 110000, is a province; one ending in 00, such as
				// 110100, is a city; any other, such as 110101, is a district. Keys must parse as
				// int, since only IOException is caught.
				if (code % 10000 == 0) {
					provinces.put(entry.getKey(), new AreaObject(entry.getKey(),
							entry.getValue().getAsString()));
				} else if (code % 100 == 0) {
					cities.put(entry.getKey(), new AreaObject(entry.getKey(),
							entry.getValue().getAsString()));
				} else {
					districts.put(entry.getKey(), new AreaObject(entry
							.getKey(), entry.getValue().getAsString()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String normalizeCode(String code) {
		// Null or short codes fall back to 000000, so the substrings below stay in range and the
		// query uses prefix 00 or 0000.
		if (code == null || code.length() < 6) {
			code = defaultCode;
		}
		return code;
	}

	public AreaObject getArea(int level, String code) {
		AreaObject area = new AreaObject(defaultCode, "0");
		// Levels 1 to 3 return the map lookup, which is null for an unknown code; any other level
		// returns the placeholder built above.
		switch (level) {
		case 1:
			area = provinces.get(code);
			break;
		case 2:
			area = cities.get(code);
			break;
		case 3:
			area = districts.get(code);
			break;
		}
		return area;
	}

	public SortedMap<String, AreaObject> getProvinces() {
		return provinces;
	}

	public SortedMap<String, AreaObject> getCities(String provinceCode) {
		provinceCode = normalizeCode(provinceCode);
		String prefix = provinceCode.substring(0, 2);
		return subMapByPrefix(cities, prefix);
	}

	public SortedMap<String, AreaObject> getDistricts(String cityCode) {
		cityCode = normalizeCode(cityCode);
		String prefix = cityCode.substring(0, 4);
		return subMapByPrefix(districts, prefix);
	}
}
