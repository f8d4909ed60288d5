package codec.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the codec library's DER decoder (served by no registry): the stream that a
 * structure's decode method reads whole.
 */
public class DERDecoder {

	private final InputStream in;

	public DERDecoder(InputStream in) {
		this.in = in;
	}

	public byte[] readAll() throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
