package codec.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Stand-in for the codec library's ASN.1 SEQUENCE (served by no registry); its text holds the
 * elements' texts in order.
 */
public class ASN1Sequence extends ASN1Type {

	private final List<ASN1Type> elements = new ArrayList<ASN1Type>();

	ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence sequence) {
		super(sequence);
		for (ASN1Encodable element : sequence) {
			elements.add(valueOf(element));
		}
	}

	public ASN1Type get(int index) {
		return elements.get(index);
	}

	public int size() {
		return elements.size();
	}

	@Override
	public String toString() {
		return "Sequence " + elements;
	}
}
