/*
 * Three independent strategy flags, all false by default; setting one does not clear the others.
 */
package kd.bos.algo;

public class JoinHint {

	private boolean useHHJ;
	private boolean useMerge;
	private boolean useNest;

	public boolean isUseHHJ() {
		return useHHJ;
	}

	public void setUseHHJ(boolean useHHJ) {
		this.useHHJ = useHHJ;
	}

	public boolean isUseMerge() {
		return useMerge;
	}

	public void setUseMerge(boolean useMerge) {
		this.useMerge = useMerge;
	}

	public boolean isUseNest() {
		return useNest;
	}

	public void setUseNest(boolean useNest) {
		this.useNest = useNest;
	}
}
