// Stand-in for MMCoreJ's Configuration: the property settings of one preset.
package mmcorej;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
	final List<PropertySetting> settings = new ArrayList<>();

	public long size() {
		return settings.size();
	}

	public PropertySetting getSetting(long index) {
		return settings.get((int) index);
	}
}
