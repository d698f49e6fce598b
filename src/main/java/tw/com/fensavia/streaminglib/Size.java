/*
 * Holds a frame size and an encode type. The no-argument constructor gives 640x480 with type 0 and
 * leaves inited false. Only the three-argument constructor sets inited, and no setter changes it.
 * toString() gives width x height, e.g. 640x480.
 */
package tw.com.fensavia.streaminglib;

public class Size {
	private int width;
	private int height;
	private int encodeType;
	private boolean inited = false;

	public Size() {
		width = 640;
		height = 480;
		encodeType = 0;
	}
	
	public Size(int width, int height, int encodeType) {
		this.width = width;
		this.height = height;
		this.encodeType = encodeType;
		inited = true;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getEncodeType() {
		return encodeType;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setEncodeType(int encodeType) {
		this.encodeType = encodeType;
	}
	
	public boolean getInited() {
		return inited;
	}
	
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
