package font;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class FontFaceList extends ArrayList<FontFace> {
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
				if (face.getName().equals(name)) {
					return face;
				}
			}
		}

		return null;
	}

	public FontFace findFace(String name, String weight, String style) {
		FontFace found = null;
		name = name == null ? "" : name;
		weight = weight == null ? "" : weight;
		style = style == null ? "" : style;

		for (FontFace access : this) {
			String access_weight = access.getProperty("font-weight");
			String access_style = access.getProperty("font-style");

			if (name.equalsIgnoreCase(access.getName()) && weight.equalsIgnoreCase(access_weight)
					&& (style.equalsIgnoreCase(access_style)
							|| (style.equals("") && access_style.equals("normal")))) {
				found = access;
				break;
			}
		}

		if (found == null) {
			for (FontFace access : this) {
				if (name.equalsIgnoreCase(access.getName())) {
					found = access;
					break;
				}
			}

			if (found == null) {
				for (FontFace access : this) {
					if (weight.equalsIgnoreCase(access.getProperty("font-weight"))) {
						found = access;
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

	public boolean hasFace(String name, String weight, String style) {
		weight = weight == null ? "" : weight;
		style = style == null ? "" : style;

		for (FontFace face : this) {
			String style_1 = face.getProperty("font-weight");
			String style_ = face.getProperty("font-style");

			if (name.equalsIgnoreCase(face.getName())
					&& weight.equalsIgnoreCase(style_1)
					&& (style.equalsIgnoreCase(style_)
							|| (style.equals("") && style_.equals("normal")))) {
				return true;
			}
		}

		return false;
	}

	public boolean hasFaces() {
		return !isEmpty();
	}
}
