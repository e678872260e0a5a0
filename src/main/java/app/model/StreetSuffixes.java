/*
 * Shortens street names word by word using a fixed table from lowercase full words to
 * abbreviations, covering street-type words such as avenue or boulevard and the eight compass
 * directions. The table is filled once by the static initializer when the class loads and is only
 * read by abbreviate. That method splits the input at word boundaries, replaces each word of three
 * or more characters found in the table, and rejoins every piece, so spacing and punctuation come
 * back as they went in.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

public class StreetSuffixes {
	/**
	 * Keys must be lowercase because abbreviate lowercases each word before the lookup; values
	 * hold the exact case to emit. The field is package-private and a plain HashMap, so code in
	 * app.model can read or add entries.
	 */
	static final Map<String, String> abbreviations = new HashMap<String, String>();
	static {
		// Every key has at least three characters, matching the length test in abbreviate; a key
		// of one or two characters would never be looked up.
		abbreviations.put("alley", "Aly");
		abbreviations.put("annex", "Anx");
		abbreviations.put("arcade", "Arc");
		abbreviations.put("avenue", "Ave");
		abbreviations.put("bayou", "Byu");
		abbreviations.put("beach", "Bch");
		abbreviations.put("bend", "Bnd");
		abbreviations.put("bluff", "Blf");
		abbreviations.put("bluffs", "Blfs");
		abbreviations.put("bottom", "Btm");
		abbreviations.put("boulevard", "Blvd");
		abbreviations.put("branch", "Br");
		abbreviations.put("bridge", "Brg");
		abbreviations.put("brook", "Brk");
		abbreviations.put("brooks", "Brks");
		abbreviations.put("burg", "Bg");
		abbreviations.put("burgs", "Bgs");
		abbreviations.put("bypass", "Byp");
		abbreviations.put("camp", "Cp");
		abbreviations.put("canyon", "Cyn");
		abbreviations.put("cape", "Cpe");
		abbreviations.put("causeway", "Cswy");
		abbreviations.put("center", "Ctr");
		abbreviations.put("centers", "Ctrs");
		abbreviations.put("circle", "Cir");
		abbreviations.put("circles", "Cirs");
		abbreviations.put("cliff", "Clf");
		abbreviations.put("cliffs", "Clfs");
		abbreviations.put("club", "Clb");
		abbreviations.put("common", "Cmn");
		abbreviations.put("commons", "Cmns");
		abbreviations.put("corner", "Cor");
		abbreviations.put("corners", "Cors");
		abbreviations.put("course", "Crse");
		abbreviations.put("court", "Ct");
		abbreviations.put("courts", "Cts");
		abbreviations.put("cove", "Cv");
		abbreviations.put("coves", "Cvs");
		abbreviations.put("creek", "Crk");
		abbreviations.put("crescent", "Cres");
		abbreviations.put("crest", "Crst");
		abbreviations.put("crossing", "Xing");
		abbreviations.put("crossroad", "Xrd");
		abbreviations.put("crossroads", "Xrds");
		abbreviations.put("curve", "Curv");
		abbreviations.put("dale", "Dl");
		abbreviations.put("dam", "Dm");
		abbreviations.put("divide", "Dv");
		abbreviations.put("drive", "Dr");
		abbreviations.put("drives", "Drs");
		abbreviations.put("estate", "Est");
		abbreviations.put("estates", "Ests");
		abbreviations.put("expressway", "Expy");
		abbreviations.put("extension", "Ext");
		abbreviations.put("extensions", "Exts");
		// Some entries map a word to itself capitalized, as fall, isle, land, loop and mall do;
		// for these the lookup only normalizes case, so "FALL" becomes "Fall" while "falls" still
		// shortens to "Fls".
		abbreviations.put("fall", "Fall");
		abbreviations.put("falls", "Fls");
		abbreviations.put("ferry", "Fry");
		abbreviations.put("field", "Fld");
		abbreviations.put("fields", "Flds");
		abbreviations.put("flat", "Flt");
		abbreviations.put("flats", "Flts");
		abbreviations.put("ford", "Frd");
		abbreviations.put("fords", "Frds");
		abbreviations.put("forest", "Frst");
		abbreviations.put("forge", "Frg");
		abbreviations.put("forges", "Frgs");
		abbreviations.put("fork", "Frk");
		abbreviations.put("forks", "Frks");
		abbreviations.put("fort", "Ft");
		abbreviations.put("freeway", "Fwy");
		abbreviations.put("garden", "Gdn");
		abbreviations.put("gardens", "Gdns");
		abbreviations.put("gateway", "Gtwy");
		abbreviations.put("glen", "Gln");
		abbreviations.put("glens", "Glns");
		abbreviations.put("green", "Grn");
		abbreviations.put("greens", "Grns");
		abbreviations.put("grove", "Grv");
		abbreviations.put("groves", "Grvs");
		abbreviations.put("harbor", "Hbr");
		abbreviations.put("harbors", "Hbrs");
		abbreviations.put("haven", "Hvn");
		abbreviations.put("heights", "Hts");
		abbreviations.put("highway", "Hwy");
		abbreviations.put("hill", "Hl");
		abbreviations.put("hills", "Hls");
		abbreviations.put("hollow", "Holw");
		abbreviations.put("inlet", "Inlt");
		abbreviations.put("island", "Is");
		abbreviations.put("islands", "Iss");
		abbreviations.put("isle", "Isle");
		abbreviations.put("junction", "Jct");
		abbreviations.put("junctions", "Jcts");
		abbreviations.put("key", "Ky");
		abbreviations.put("keys", "Kys");
		abbreviations.put("knoll", "Knl");
		abbreviations.put("knolls", "Knls");
		abbreviations.put("lake", "Lk");
		abbreviations.put("lakes", "Lks");
		abbreviations.put("land", "Land");
		abbreviations.put("landing", "Lndg");
		abbreviations.put("lane", "Ln");
		abbreviations.put("light", "Lgt");
		abbreviations.put("lights", "Lgts");
		abbreviations.put("loaf", "Lf");
		abbreviations.put("lock", "Lck");
		abbreviations.put("locks", "Lcks");
		abbreviations.put("lodge", "Ldg");
		abbreviations.put("loop", "Loop");
		abbreviations.put("mall", "Mall");
		abbreviations.put("manor", "Mnr");
		abbreviations.put("manors", "Mnrs");
		abbreviations.put("meadow", "Mdw");
		abbreviations.put("meadows", "Mdws");
		abbreviations.put("mews", "Mews");
		abbreviations.put("mill", "Ml");
		abbreviations.put("mills", "Mls");
		abbreviations.put("mission", "Msn");
		abbreviations.put("motorway", "Mtwy");
		abbreviations.put("mount", "Mt");
		abbreviations.put("mountain", "Mtn");
		abbreviations.put("mountains", "Mtns");
		abbreviations.put("neck", "Nck");
		abbreviations.put("orchard", "Orch");
		abbreviations.put("oval", "Oval");
		abbreviations.put("overpass", "Opas");
		// Some plurals share the singular's abbreviation: parks and park both give Park, and
		// parkways and parkway both give Pkwy, as spurs and walks do further down. Most other
		// plurals get their own form, such as streets to Sts.
		abbreviations.put("park", "Park");
		abbreviations.put("parks", "Park");
		abbreviations.put("parkway", "Pkwy");
		abbreviations.put("parkways", "Pkwy");
		abbreviations.put("pass", "Pass");
		abbreviations.put("passage", "Psge");
		abbreviations.put("path", "Path");
		abbreviations.put("pike", "Pike");
		abbreviations.put("pine", "Pne");
		abbreviations.put("pines", "Pnes");
		abbreviations.put("place", "Pl");
		abbreviations.put("plain", "Pln");
		abbreviations.put("plains", "Plns");
		abbreviations.put("plaza", "Plz");
		abbreviations.put("point", "Pt");
		abbreviations.put("points", "Pts");
		abbreviations.put("port", "Prt");
		abbreviations.put("ports", "Prts");
		abbreviations.put("prairie", "Pr");
		abbreviations.put("radial", "Radl");
		abbreviations.put("ramp", "Ramp");
		abbreviations.put("ranch", "Rnch");
		abbreviations.put("rapid", "Rpd");
		abbreviations.put("rapids", "Rpds");
		abbreviations.put("rest", "Rst");
		abbreviations.put("ridge", "Rdg");
		abbreviations.put("ridges", "Rdgs");
		abbreviations.put("river", "Riv");
		abbreviations.put("road", "Rd");
		abbreviations.put("roads", "Rds");
		abbreviations.put("route", "Rte");
		abbreviations.put("row", "Row");
		abbreviations.put("rue", "Rue");
		abbreviations.put("run", "Run");
		abbreviations.put("shoal", "Shl");
		abbreviations.put("shoals", "Shls");
		abbreviations.put("shore", "Shr");
		abbreviations.put("shores", "Shrs");
		abbreviations.put("skyway", "Skwy");
		abbreviations.put("spring", "Spg");
		abbreviations.put("springs", "Spgs");
		abbreviations.put("spur", "Spur");
		abbreviations.put("spurs", "Spur");
		abbreviations.put("square", "Sq");
		abbreviations.put("squares", "Sqs");
		abbreviations.put("station", "Sta");
		abbreviations.put("stravenue", "Stra");
		abbreviations.put("stream", "Strm");
		abbreviations.put("street", "St");
		abbreviations.put("streets", "Sts");
		abbreviations.put("summit", "Smt");
		abbreviations.put("terrace", "Ter");
		abbreviations.put("throughway", "Trwy");
		abbreviations.put("trace", "Trce");
		abbreviations.put("track", "Trak");
		abbreviations.put("trafficway", "Trfy");
		abbreviations.put("trail", "Trl");
		abbreviations.put("trailer", "Trlr");
		abbreviations.put("tunnel", "Tunl");
		abbreviations.put("turnpike", "Tpke");
		abbreviations.put("underpass", "Upas");
		abbreviations.put("union", "Un");
		abbreviations.put("unions", "Uns");
		abbreviations.put("valley", "Vly");
		abbreviations.put("valleys", "Vlys");
		abbreviations.put("viaduct", "Via");
		abbreviations.put("view", "Vw");
		abbreviations.put("views", "Vws");
		abbreviations.put("village", "Vlg");
		abbreviations.put("villages", "Vlgs");
		abbreviations.put("ville", "Vl");
		abbreviations.put("vista", "Vis");
		abbreviations.put("walk", "Walk");
		abbreviations.put("walks", "Walk");
		abbreviations.put("wall", "Wall");
		abbreviations.put("way", "Way");
		abbreviations.put("ways", "Ways");
		abbreviations.put("well", "Wl");
		abbreviations.put("wells", "Wls");
		// Compass directions share the table, so directional words are shortened wherever they
		// appear in the name: "north" to N, "southwest" to SW.
		abbreviations.put("north", "N");
		abbreviations.put("south", "S");
		abbreviations.put("east", "E");
		abbreviations.put("west", "W");
		abbreviations.put("northeast", "NE");
		abbreviations.put("northwest", "NW");
		abbreviations.put("southeast", "SE");
		abbreviations.put("southwest", "SW");
	}

	/**
	 * Null comes back as null, and a string of two characters or fewer comes back unchanged.
	 * Otherwise every word found in the table is replaced wherever it occurs, not just the last
	 * one, so "Lake Shore Drive" becomes "Lk Shr Dr" and "Mount Vernon Street" becomes "Mt Vernon
	 * St".
	 */
	public static String abbreviate(String street) {
		// break into components
		StringBuilder sb = new StringBuilder();
		// The length test only guards the split, because a string this short cannot hold a word
		// long enough to be replaced.
		if (street != null && street.length() > 2) {
			// The regex \b matches zero-width word boundaries, so "North Main Street" splits into
			// North, a space, Main, a space and Street, and separators survive as parts of their
			// own; digits and underscores count as word characters, so "5th" stays one part.
			for (String part : street.split("\\b")) {
				// Parts of one or two characters are appended untouched; these include single
				// spaces and words already in short form, such as St or NE.
				if (part.length() > 2) {
					// Case is ignored only for the lookup; an unmatched part such as "MAIN" keeps
					// its original case.
					String abbv = abbreviations.get(part.toLowerCase());
					if (abbv != null)
						part = abbv;
				}
				// Each part is appended, replaced or not, so "NORTH  MAIN AVENUE." gives "N  MAIN
				// Ave." with the double space and the final dot kept.
				sb.append(part);
			}
			street = sb.toString();
		}
		return street;
	}
}
