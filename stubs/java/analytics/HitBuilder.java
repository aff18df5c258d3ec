package analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics v4's HitBuilders.ScreenViewBuilder: builds the parameters
 * of a screen-view hit.
 */
public class HitBuilder {

	private final Map<String, String> params = new HashMap<>();

	public HitBuilder() {
		params.put("&t", "screenview");
	}

	public Map<String, String> build() {
		return new HashMap<>(params);
	}
}
