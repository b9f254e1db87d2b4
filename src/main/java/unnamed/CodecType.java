package unnamed;

public enum CodecType {
	F2FTYPE, FSKTYPE
}
