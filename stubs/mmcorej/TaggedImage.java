// Stand-in for MMCoreJ's TaggedImage: pixels and their JSON tags.
package mmcorej;

import org.json.JSONObject;

public class TaggedImage {
	public final Object pix;
	public JSONObject tags;

	public TaggedImage(Object pix, JSONObject tags) {
		this.pix = pix;
		this.tags = tags;
	}
}
