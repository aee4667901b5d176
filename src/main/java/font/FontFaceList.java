/*
 * Holds font faces in insertion order, with one on/off Toggle attached to the list. addFace
 * creates and appends a face, and the lookups search by name, weight and style. findFace falls
 * back step by step, so it returns some face whenever the list is not empty. hasFace reports only
 * an exact match.
 */
package font;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class FontFaceList extends ArrayList<FontFace> {
	/**
	 * Starts disabled, and getFlag returns this same instance, so a change made through it is seen
	 * by every caller.
	 */
	private final Toggle flag = new Toggle();

	public FontFaceList() {
		super();
	}

	public FontFace addFace(String name) {
		FontFace face = new FontFace(name);
		add(face);
		return face;
	}

	public int countNames() {
		return distinctNames().size();
	}

	/**
	 * Names keep the order of their first appearance, and duplicates are dropped by a linear
	 * contains check.
	 */
	public List<String> distinctNames() {
		List<String> names = new ArrayList<>();

		for (FontFace face : this) {
			String name = face.getName();

			if (!names.contains(name)) {
				names.add(name);
			}
		}

		return names;
	}

	public FontFace first() {
		return hasFaces() ? get(0) : null;
	}

	public FontFace findByName(String name) {
		if (StringUtils.isNotEmpty(name)) {
			for (FontFace face : this) {
				// This match is case-sensitive, unlike the ones in findFace and hasFace.
				if (face.getName().equals(name)) {
					return face;
				}
			}
		}

		return null;
	}

	public FontFace findFace(String name, String weight, String style) {
		FontFace found = null;
		// Null arguments become empty strings so the comparisons below are never called on a null
		// argument.
		name = name == null ? "" : name;
		weight = weight == null ? "" : weight;
		style = style == null ? "" : style;

		for (FontFace face : this) {
			String faceWeight = face.getProperty("font-weight");
			String faceStyle = face.getProperty("font-style");

			// The first pass needs name and weight to be equal ignoring case. An empty style also
			// matches a face whose font-style is "normal".
			if (name.equalsIgnoreCase(face.getName()) && weight.equalsIgnoreCase(faceWeight)
					&& (style.equalsIgnoreCase(faceStyle)
							|| (style.equals("") && faceStyle.equals("normal")))) {
				found = face;
				break;
			}
		}

		// The fallbacks run in order: the first face with the same name, then the first with the
		// same weight, then the list's first face, which is null only for an empty list. For
		// example, asking for "Andika", "700", "italic" when the list holds only an "Andika" face
		// at weight 400 returns that face at the name step.
		if (found == null) {
			for (FontFace face : this) {
				if (name.equalsIgnoreCase(face.getName())) {
					found = face;
					break;
				}
			}

			if (found == null) {
				for (FontFace face : this) {
					if (weight.equalsIgnoreCase(face.getProperty("font-weight"))) {
						found = face;
						break;
					}
				}

				if (found == null) {
					found = first();
				}
			}
		}

		return found;
	}

	public Toggle getFlag() {
		return flag;
	}

	public boolean hasName(String name) {
		return StringUtils.isNotEmpty(name) && findByName(name) != null;
	}

	/**
	 * Runs the same test as findFace's first pass but has no fallback. Name must not be null,
	 * since it is not defaulted.
	 */
	public boolean hasFace(String name, String weight, String style) {
		weight = weight == null ? "" : weight;
		style = style == null ? "" : style;

		for (FontFace face : this) {
			String faceWeight = face.getProperty("font-weight");
			String faceStyle = face.getProperty("font-style");

			if (name.equalsIgnoreCase(face.getName())
					&& weight.equalsIgnoreCase(faceWeight)
					&& (style.equalsIgnoreCase(faceStyle)
							|| (style.equals("") && faceStyle.equals("normal")))) {
				return true;
			}
		}

		return false;
	}

	public boolean hasFaces() {
		return !isEmpty();
	}
}
