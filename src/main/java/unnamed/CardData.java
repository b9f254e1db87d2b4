package unnamed;

/**
 * Plain holder of what a reader returns: its serial number, or the fields of a card.
 */
public class CardData {
	public byte[] serialNo;
	public byte[] mac;
	public String ksn;
	public String encTracks;
	public String randomNumber;
	public String maskedPan;
	public String expiryDate;
	public int track1Length;
	public int track2Length;
	public int track3Length;
}
