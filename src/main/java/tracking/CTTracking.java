package tracking;

import ij.IJ;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import structures.CTConnectivity;
import structures.CTEdge;
import structures.CTExtractedData;
import structures.CTMatching;
import structures.CTRunParameters;

/**
 * The CTTracking class links the regions of each frame to the regions of the next one and stores
 * the links, and the track labels they give, in the CTConnectivity array of the caller.
 */
public class CTTracking {

	private int Nstack;

	private CTRunParameters runParameters = null;
	private CTExtractedData[] extractedData = null;
	private CTConnectivity[] linkedData = null;

	private JProgressBar progressBar = null;
	private JTextArea taskLog        = null;

	/**
	 * Public class constructor
	 * @param runParameters
	 * @param extractedData
	 * @param linkedData one CTConnectivity per frame, sized to that frame's regions
	 */
	public CTTracking(CTRunParameters runParameters, CTExtractedData[] extractedData, CTConnectivity[] linkedData) {
		this.runParameters = runParameters;
		this.extractedData = extractedData;
		this.linkedData    = linkedData;
		// The frame count comes from extractedData, so linkedData must hold at least that many
		// entries.
		this.Nstack        = extractedData.length;
	}

	/**
	 * Set the progress bar for the GUI
	 * @param progressBar progress bar
	 */
	public void setProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Set the object for writing the log of the current task
	 * @param taskLog 
	 */
	public void setLog(JTextArea taskLog) {
		this.taskLog = taskLog;
	}

	/**
	 * Write message to log
	 * @param message
	 */
	private void writeLog(String message) {
		// With a text area the caret moves to the end so the newest line stays visible; without
		// one, messages go to the ImageJ log.
		if(this.taskLog != null) {
			this.taskLog.append(message  + "\n");
			this.taskLog.setCaretPosition(this.taskLog.getDocument().getLength());
		}
		else
			IJ.log(message);
	}

	/**
	 * Do the tracking algorithm. Each chosen link i -> j between frame t and t+1 adds j to the
	 * children of i and sets i as the mother of j; the track labels are numbered at the end.
	 */
	public void doTracking() {

		if(progressBar != null)
			progressBar.setValue(0);

		// Loop over frame pairs
		for(int frame=0;frame<Nstack-1;frame++) {

			this.writeLog("Linking frame " + (frame + 1) + " to frame " + (frame + 2) + " of " + Nstack);

			CTMatching matching = this.linkFrames(frame);
			for(CTEdge edge : matching.edges) {
				linkedData[frame].children[edge.source].addElement(edge.destination);
				linkedData[frame+1].mother[edge.destination] = edge.source;
			}

			this.writeLog(matching.edges.size() + " links found");

			// Set to the index of the later frame, so the last value is Nstack - 1.
			if(progressBar != null)
				progressBar.setValue(frame + 1);
		}

		this.labelTracks();
	}

	/**
	 * Choose the links between frame and frame+1. Candidates are the pairs whose displacement
	 * stays within the maximum up, down and lateral displacements, weighted by its length. Each
	 * regularization pass adds lambda times the mean distance between a candidate's displacement
	 * and the displacements last chosen for the neighbours of its source, then chooses again.
	 * @param frame index of the earlier frame
	 * @return the chosen links and their total weight
	 */
	private CTMatching linkFrames(int frame) {

		int NregionsA = extractedData[frame].getNregions();
		int NregionsB = extractedData[frame+1].getNregions();
		double[] xA = extractedData[frame].getRegionCentroidX();
		double[] yA = extractedData[frame].getRegionCentroidY();
		double[] xB = extractedData[frame+1].getRegionCentroidX();
		double[] yB = extractedData[frame+1].getRegionCentroidY();

		// Candidate links. y grows downward, so a move up has a negative dy.
		Vector<CTEdge> candidates = new Vector<CTEdge>();
		for(int i=0;i<NregionsA;i++) {
			for(int j=0;j<NregionsB;j++) {
				double dx = xB[j] - xA[i];
				double dy = yB[j] - yA[i];
				if(dy >= -runParameters.upDisplacement && dy <= runParameters.downDisplacement && Math.abs(dx) <= runParameters.lateralDisplacement)
					candidates.addElement(new CTEdge(i, j, Math.sqrt(dx*dx + dy*dy)));
			}
		}

		CTMatching matching = this.chooseLinks(candidates, NregionsA, NregionsB);

		// Neighbourhood regularization
		boolean[][] neighborhoodMatrix = extractedData[frame].getNeighborhoodMatrix();
		for(int iter=0;iter<runParameters.regularizationIter;iter++) {

			// Displacement chosen for each region of the earlier frame in the last pass
			boolean[] linked = new boolean[NregionsA];
			double[] chosenDx = new double[NregionsA];
			double[] chosenDy = new double[NregionsA];
			for(CTEdge edge : matching.edges) {
				linked[edge.source] = true;
				chosenDx[edge.source] = xB[edge.destination] - xA[edge.source];
				chosenDy[edge.source] = yB[edge.destination] - yA[edge.source];
			}

			for(CTEdge edge : candidates) {
				int i = edge.source;
				double dx = xB[edge.destination] - xA[i];
				double dy = yB[edge.destination] - yA[i];
				double sum = 0;
				int Nneighbors = 0;
				// The segmentation marks a region as its own neighbour, so k == i is skipped.
				for(int k=0;k<NregionsA;k++) {
					if(k != i && neighborhoodMatrix[i][k] && linked[k]) {
						double ddx = dx - chosenDx[k];
						double ddy = dy - chosenDy[k];
						sum += Math.sqrt(ddx*ddx + ddy*ddy);
						Nneighbors++;
					}
				}
				edge.weight = Math.sqrt(dx*dx + dy*dy);
				if(Nneighbors > 0)
					edge.weight += runParameters.lambda * sum / Nneighbors;
			}

			matching = this.chooseLinks(candidates, NregionsA, NregionsB);
		}

		return matching;
	}

	/**
	 * One-to-one choice: candidates in order of increasing weight, each taken unless its source or
	 * its destination is already linked. Equal weights keep the candidates' order.
	 * @param candidates candidate links
	 * @param NregionsA number of regions of the earlier frame
	 * @param NregionsB number of regions of the later frame
	 * @return the chosen links and their total weight
	 */
	private CTMatching chooseLinks(Vector<CTEdge> candidates, int NregionsA, int NregionsB) {

		Vector<CTEdge> sorted = new Vector<CTEdge>(candidates);
		Collections.sort(sorted, new Comparator<CTEdge>() {
			public int compare(CTEdge e1, CTEdge e2) {
				return Double.compare(e1.weight, e2.weight);
			}
		});

		boolean[] sourceLinked = new boolean[NregionsA];
		boolean[] destinationLinked = new boolean[NregionsB];
		Vector<CTEdge> chosen = new Vector<CTEdge>();
		double weight = 0;
		for(CTEdge edge : sorted) {
			if(!sourceLinked[edge.source] && !destinationLinked[edge.destination]) {
				sourceLinked[edge.source] = true;
				destinationLinked[edge.destination] = true;
				chosen.addElement(edge);
				weight += edge.weight;
			}
		}
		return new CTMatching(chosen, weight);
	}

	/**
	 * Numbers trackLabel as CTOverlay does: in frame then cell order, a cell without a mother
	 * starts the next label and a cell with one takes its mother's label, so daughters of a
	 * division share it.
	 */
	private void labelTracks() {

		int label = 0;
		for(int frame=0;frame<Nstack;frame++) {
			for(int cell=0;cell<linkedData[frame].Nregions;cell++) {
				if(linkedData[frame].mother[cell] == -1)
					linkedData[frame].trackLabel[cell] = label++;
				else
					linkedData[frame].trackLabel[cell] = linkedData[frame-1].trackLabel[linkedData[frame].mother[cell]];
			}
		}
	}
}
