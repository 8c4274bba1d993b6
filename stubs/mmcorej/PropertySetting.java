// Stand-in for MMCoreJ's PropertySetting: one device property and its value in a preset.
package mmcorej;

public class PropertySetting {
	private final String device, property, value;

	PropertySetting(String device, String property, String value) {
		this.device = device;
		this.property = property;
		this.value = value;
	}

	public String getDeviceLabel() {
		return device;
	}

	public String getPropertyName() {
		return property;
	}

	public String getPropertyValue() {
		return value;
	}
}
