/*
 * Writes per-cell results of an image-sequence analysis to files named from one base name. There
 * are three outputs: a tab-separated outline table, a tab-separated measurement table, and an XML
 * file that also holds the run parameters, outlines and lineage links. Each writer walks the
 * frames in order and, inside each frame, the regions by index, reading the parallel per-region
 * arrays of a CTExtractedData entry at that same index. The methods share no state, so they can be
 * called alone or in any order. I/O failures are reported through ImageJ's IJ.error instead of
 * being thrown.
 */
package io;

import ij.IJ;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

/**
 * Only static methods; each one opens its own file with FileWriter, which replaces any existing
 * file of that name.
 */
public class CTOutput {

	/**
	 * Function that saves a text file containing the outline of each cell.
	 * 
	 * @param outputFile   base name of the text file to output the results
	 * @param extractedData information on an extracted frame extracted from the
	 *                     image
	 */
	public static void saveSingleCellOutline(String outputFile, CTExtractedData[] extractedData) {
		// Create file; the writer is closed on the error path too
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile + "_singlecelloutline.txt"))) {
			// With zero frames the loops below never run, so the file is created but stays empty.
			int nFrames = extractedData.length;

			// First we cycle to determine the maximum size of the output
			int maxPolygonSize = 0;
			// A first full pass is needed because every row must have the same number of columns.
			// For example, if the longest outline in any frame has 5 points, a 3-point outline is
			// written as 3 x values, 2 NaN, 3 y values and 2 NaN. Every row then has 2 + 2*5 = 12
			// columns.
			for (int i = 0; i < nFrames; i++) {
				int Nregions = extractedData[i].getNregions();
				Polygon[] outlinesPolygons = extractedData[i].getCellOutline();
				for (int j = 0; j < Nregions; j++) {
					// Assumes getCellOutline returns at least Nregions non-null polygons; only the
					// first npoints entries of xpoints and ypoints are read, whatever the array
					// lengths.
					if (outlinesPolygons[j].npoints > maxPolygonSize)
						maxPolygonSize = outlinesPolygons[j].npoints;

				}

			}
			// Now we write the actual information.
			for (int i = 0; i < nFrames; i++) {
				int Nregions = extractedData[i].getNregions();
				Polygon[] outlinesPolygons = extractedData[i].getCellOutline();
				for (int j = 0; j < Nregions; j++) {
					// Each row begins with the 0-based frame index and the 0-based region index
					// within that frame, so rows of different frames can share the same second
					// column.
					String line = "" + i;
					line += "\t" + j;
					int polygonSize = outlinesPolygons[j].npoints;
					Polygon currentOutline = outlinesPolygons[j];
					// All x coordinates come before all y coordinates, so a reader splits the
					// columns after the two indices into two equal halves of maxPolygonSize each.
					for (int k = 0; k < polygonSize; k++)
						line += "\t" + currentOutline.xpoints[k];

					// If required we complete with NaN
					for (int k = polygonSize; k < maxPolygonSize; k++)
						line += "\t" + "NaN";

					// Now the same for Y
					for (int k = 0; k < polygonSize; k++)
						line += "\t" + currentOutline.ypoints[k];
					// If required we complete with NaN
					for (int k = polygonSize; k < maxPolygonSize; k++)
						line += "\t" + "NaN";

					// Rows end with a literal "\n" rather than the platform line separator, so the
					// file layout is the same on every system.
					writer.write(line + "\n");
				}
			}
			// Close all buffer writers
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// On failure the user gets an ImageJ error message and the method returns normally;
			// rows written before the failure may remain in the file and the caller is not told.
			IJ.error("IOError: " + e.getMessage());
		}
	}

	/**
	 * Function that saves a text file containing the extracted parameters of each
	 * cell.
	 * 
	 * @param outputFile   base name of the text file to output the results
	 * @param extractedData information on an extracted frame extracted from the
	 *                     image
	 */
	public static void saveSingleCell(String outputFile, CTExtractedData[] extractedData) {
		// Create file; the writer is closed on the error path too
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile + "_singlecell.txt"))) {
			// There is no header row, so any reader must identify columns purely by position.
			int nFrames = extractedData.length;

			for (int i = 0; i < nFrames; i++) {
				// Every per-region array fetched below is indexed by j from 0 to Nregions-1, so
				// each must have at least Nregions entries or the loop throws
				// ArrayIndexOutOfBoundsException.
				int Nregions = extractedData[i].getNregions();
				// Region based measurements
				double[] regionCentroidX = extractedData[i].getRegionCentroidX();
				double[] regionCentroidY = extractedData[i].getRegionCentroidY();
				double[] regionArea = extractedData[i].getRegionArea();
				double[] cellArea = extractedData[i].getCellArea();
				double[] cellMeanCh1 = extractedData[i].getCellMeanCh1();
				double[] cellMeanCh2 = extractedData[i].getCellMeanCh2();
				double[] cellTop3MeanCh1 = extractedData[i].getCellTop3MeanCh1();
				double[] cellTop3MeanCh2 = extractedData[i].getCellTop3MeanCh2();
				double[] cellTop5MeanCh1 = extractedData[i].getCellTop5MeanCh1();
				double[] cellTop5MeanCh2 = extractedData[i].getCellTop5MeanCh2();
				double[] cellMedianCh1 = extractedData[i].getCellMedianCh1();
				double[] cellMedianCh2 = extractedData[i].getCellMedianCh2();
				double[] regionMeanCh1 = extractedData[i].getRegionMeanCh1();
				double[] regionMeanCh2 = extractedData[i].getRegionMeanCh2();
				double[] minValueRegionCh1 = extractedData[i].getMinValueRegionCh1();
				double[] minValueRegionCh2 = extractedData[i].getMinValueRegionCh2();
				double[] minValueRegionNotCellCh1 = extractedData[i].getMinValueRegionNotCellCh1();
				double[] minValueRegionNotCellCh2 = extractedData[i].getMinValueRegionNotCellCh2();
				double[] regionBottomNPercentValueCh1 = extractedData[i].getRegionBottomNPercentValueCh1();
				double[] regionBottomNPercentValueCh2 = extractedData[i].getRegionBottomNPercentValueCh2();
				double[] regionNotCellBottomNPercentValueCh1 = extractedData[i]
						.getRegionNotCellBottomNPercentValueCh1();
				double[] regionNotCellBottomNPercentValueCh2 = extractedData[i]
						.getRegionNotCellBottomNPercentValueCh2();
				int[] segmentationType = extractedData[i].getSegmentationType();
				double[] segmentationQuality = extractedData[i].getSegmentationQuality();
				double[] cellCircularity = extractedData[i].getCellCircularity();
				double[] cellMeanVScellStdCh1 = extractedData[i].getCellMeanVScellStdCh1();
				double[] cellMeanVScellStdCh2 = extractedData[i].getCellMeanVScellStdCh2();
				double[] regionNotCellMeanVSCellMeanCh1 = extractedData[i].getRegionNotCellMeanVSCellMeanCh1();
				double[] regionNotCellMeanVSCellMeanCh2 = extractedData[i].getRegionNotCellMeanVSCellMeanCh2();
				
				// Energotopologicals
				double[] energyLoG10Ch1 = extractedData[i].getEnergyLoG10Ch1();
				double[] energyLoG10Ch2 = extractedData[i].getEnergyLoG10Ch2();
				double[] energyLoG3Ch1 = extractedData[i].getEnergyLoG3Ch1();
				double[] energyLoG3Ch2 = extractedData[i].getEnergyLoG3Ch2();
				double[] energySteerable4Ch1 = extractedData[i].getEnergySteerable4Ch1();
				double[] energySteerable4Ch2 = extractedData[i].getEnergySteerable4Ch2();
									

				// Each row holds 37 tab-separated columns: frame index, region index, then 35
				// measurements in the order appended below.
				for (int j = 0; j < Nregions; j++) {
					// One line per cell: frame index, cell index, then the measurements
					String line = "" + i;

					line += "\t" + j;
					// The write order differs from the fetch order above (region means come before
					// cell area, for instance), so changing the column layout means editing this
					// sequence, not the getters.
					line += "\t" + regionCentroidX[j];
					line += "\t" + regionCentroidY[j];
					line += "\t" + regionArea[j];
					line += "\t" + regionMeanCh1[j];
					line += "\t" + regionMeanCh2[j];

					line += "\t" + cellArea[j];
					line += "\t" + cellMeanCh1[j];
					line += "\t" + cellMeanCh2[j];
					line += "\t" + cellTop3MeanCh1[j];
					line += "\t" + cellTop3MeanCh2[j];
					line += "\t" + cellTop5MeanCh1[j];
					line += "\t" + cellTop5MeanCh2[j];
					line += "\t" + cellMedianCh1[j];
					line += "\t" + cellMedianCh2[j];

					line += "\t" + minValueRegionCh1[j];
					line += "\t" + minValueRegionCh2[j];
					line += "\t" + minValueRegionNotCellCh1[j];
					line += "\t" + minValueRegionNotCellCh2[j];
					line += "\t" + regionBottomNPercentValueCh1[j];
					line += "\t" + regionBottomNPercentValueCh2[j];
					line += "\t" + regionNotCellBottomNPercentValueCh1[j];
					line += "\t" + regionNotCellBottomNPercentValueCh2[j];

					// The segmentation type is written as its raw integer code here, unlike the
					// XML output, which translates it to a name.
					line += "\t" + segmentationType[j];
					line += "\t" + segmentationQuality[j];
					line += "\t" + cellCircularity[j];

					line += "\t" + cellMeanVScellStdCh1[j];
					line += "\t" + cellMeanVScellStdCh2[j];
					line += "\t" + regionNotCellMeanVSCellMeanCh1[j];
					line += "\t" + regionNotCellMeanVSCellMeanCh2[j];
					
					line += "\t" + energyLoG10Ch1[j];
					line += "\t" + energyLoG10Ch2[j];
					line += "\t" + energyLoG3Ch1[j];
					line += "\t" + energyLoG3Ch2[j];
					line += "\t" + energySteerable4Ch1[j];
					line += "\t" + energySteerable4Ch2[j];
					
					// Doubles are printed with Java's default conversion, so non-finite values
					// appear as NaN or Infinity in the table.
					writer.write(line + "\n");
				}
			}
			// Close all buffer writers
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// Same reporting as the outline writer: an ImageJ error message, a normal return, and
			// possibly a partly written file.
			IJ.error("IOError: " + e.getMessage());
		}
	}

	/**
	 * Function that saves an xml file containing the extracted parameters of each
	 * cell.
	 * 
	 * @param outputFile    base name of the xml file to output the results
	 * @param runParameters parameters of the run
	 * @param extractedData information on an extracted frame extracted from the
	 *                      image
	 * @param linkedData    connectivity information of each frame
	 */
	public static void saveXML(String outputFile, CTRunParameters runParameters, CTExtractedData[] extractedData,
			CTConnectivity[] linkedData) {
		// Create XML file; the writer is closed on the error path too
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile + ".xml"))) {
			// The header and root element are written first, and the root element is closed only
			// after all frames are written.
			writer.write("<?xml version=\"1.0\" ?>\n");
			writer.write("<results>\n");

			// Write the ROI box
			Rectangle boundingROI = runParameters.roiBox.getBounds();
			// The ROI is stored as the integer bounding rectangle of runParameters.roiBox:
			// top-left corner plus width and height.
			writer.write("<ROI>\n");
			writer.write("<xMin>" + boundingROI.x + "</xMin>\n");
			writer.write("<yMin>" + boundingROI.y + "</yMin>\n");
			writer.write("<W>" + boundingROI.width + "</W>\n");
			writer.write("<H>" + boundingROI.height + "</H>\n");
			writer.write("</ROI>\n");

			// Write the general parameters of the analysis
			writer.write("<Nim>" + extractedData.length + "</Nim>\n");

			// Global properties of the snake
			writer.write("<iter>" + runParameters.regularizationIter + "</iter>\n");
			// The run parameters are written once per file, before any frame, as single-value
			// elements.
			writer.write("<lambda>" + runParameters.lambda + "</lambda>\n");
			writer.write("<sigma>" + runParameters.sigma + "</sigma>\n");

			// Parameter to control geometrical outline of the snake
			writer.write("<NMR>" + runParameters.sigmaNotMovingRegion + "</NMR>\n");
			writer.write("<offset>" + runParameters.regionOffset + "</offset>\n");
			writer.write("<upD>" + runParameters.upDisplacement + "</upD>\n");
			writer.write("<downD>" + runParameters.downDisplacement + "</downD>\n");
			writer.write("<latD>" + runParameters.lateralDisplacement + "</latD>\n");

			// Each frame is stored with its information
			for (int i = 0; i < extractedData.length; i++) {
				// One frame element per entry of extractedData, in array order, so the frame index
				// is implied by position rather than written as a value.
				writer.write("<frame>\n");

				int Nregions = extractedData[i].getNregions();
				// Nreg precedes the cell records, so a reader knows how many cell groups follow in
				// this frame.
				writer.write("<Nreg>" + Nregions + "</Nreg>\n");

				// Region based measurements
				double[] regionCentroidX = extractedData[i].getRegionCentroidX();
				double[] regionCentroidY = extractedData[i].getRegionCentroidY();
				double[] regionArea = extractedData[i].getRegionArea();
				double[] cellArea = extractedData[i].getCellArea();
				int[] regionXmin = extractedData[i].getRegionXmin();
				int[] regionXmax = extractedData[i].getRegionXmax();
				int[] regionYmin = extractedData[i].getRegionYmin();
				int[] regionYmax = extractedData[i].getRegionYmax();
				int[] regionWidth = extractedData[i].getRegionWidth();
				int[] regionHeight = extractedData[i].getRegionHeight();
				double[] cellMeanCh1 = extractedData[i].getCellMeanCh1();
				double[] cellMeanCh2 = extractedData[i].getCellMeanCh2();
				double[] cellTop3MeanCh1 = extractedData[i].getCellTop3MeanCh1();
				double[] cellTop3MeanCh2 = extractedData[i].getCellTop3MeanCh2();
				double[] cellTop5MeanCh1 = extractedData[i].getCellTop5MeanCh1();
				double[] cellTop5MeanCh2 = extractedData[i].getCellTop5MeanCh2();
				double[] cellMedianCh1 = extractedData[i].getCellMedianCh1();
				double[] cellMedianCh2 = extractedData[i].getCellMedianCh2();
				double[] regionMeanCh1 = extractedData[i].getRegionMeanCh1();
				double[] regionMeanCh2 = extractedData[i].getRegionMeanCh2();
				double[] minValueRegionCh1 = extractedData[i].getMinValueRegionCh1();
				double[] minValueRegionCh2 = extractedData[i].getMinValueRegionCh2();
				double[] minValueRegionNotCellCh1 = extractedData[i].getMinValueRegionNotCellCh1();
				double[] minValueRegionNotCellCh2 = extractedData[i].getMinValueRegionNotCellCh2();
				double[] regionBottomNPercentValueCh1 = extractedData[i].getRegionBottomNPercentValueCh1();
				double[] regionBottomNPercentValueCh2 = extractedData[i].getRegionBottomNPercentValueCh2();
				double[] regionNotCellBottomNPercentValueCh1 = extractedData[i]
						.getRegionNotCellBottomNPercentValueCh1();
				double[] regionNotCellBottomNPercentValueCh2 = extractedData[i]
						.getRegionNotCellBottomNPercentValueCh2();
				
				double[] energyLoG10Ch1 = extractedData[i].getEnergyLoG10Ch1();
				double[] energyLoG10Ch2 = extractedData[i].getEnergyLoG10Ch2();
				double[] energyLoG3Ch1 = extractedData[i].getEnergyLoG3Ch1();
				double[] energyLoG3Ch2 = extractedData[i].getEnergyLoG3Ch2();
				double[] energySteerable4Ch1 = extractedData[i].getEnergySteerable4Ch1();
				double[] energySteerable4Ch2 = extractedData[i].getEnergySteerable4Ch2();
				
				int[] segmentationType = extractedData[i].getSegmentationType();
				double[] segmentationQuality = extractedData[i].getSegmentationQuality();
				double[] cellCircularity = extractedData[i].getCellCircularity();
				double[] cellMeanVScellStdCh1 = extractedData[i].getCellMeanVScellStdCh1();
				double[] cellMeanVScellStdCh2 = extractedData[i].getCellMeanVScellStdCh2();
				double[] regionNotCellMeanVSCellMeanCh1 = extractedData[i].getRegionNotCellMeanVSCellMeanCh1();
				double[] regionNotCellMeanVSCellMeanCh2 = extractedData[i].getRegionNotCellMeanVSCellMeanCh2();
				// Cell outlines
				Polygon[] cellOutline = extractedData[i].getCellOutline();
				// Connectivity layers
				int[] trackLabels = linkedData[i].trackLabel;
				// linkedData is indexed in parallel with extractedData and must have at least as
				// many entries. Its trackLabel, mother and children arrays are indexed by region
				// j, like the measurement arrays.
				int[] mother = linkedData[i].mother;
				Vector<Integer>[] children = linkedData[i].children;

				for (int j = 0; j < Nregions; j++) {
					// No element wraps a single cell; a cell's data is the run of sibling elements
					// from one cell tag up to the next one, or up to the frame's closing tag.
					writer.write("<cell>" + j + "</cell>\n");
					writer.write("<track>" + trackLabels[j] + "</track>\n");
					writer.write("<rXc>" + regionCentroidX[j] + "</rXc>\n");
					writer.write("<rYc>" + regionCentroidY[j] + "</rYc>\n");
					writer.write("<rArea>" + regionArea[j] + "</rArea>\n");
					writer.write("<rXmin>" + regionXmin[j] + "</rXmin>\n");
					writer.write("<rXmax>" + regionXmax[j] + "</rXmax>\n");
					writer.write("<rYmin>" + regionYmin[j] + "</rYmin>\n");
					writer.write("<rYmax>" + regionYmax[j] + "</rYmax>\n");
					writer.write("<rW>" + regionWidth[j] + "</rW>\n");
					writer.write("<rH>" + regionHeight[j] + "</rH>\n");
					writer.write("<rMean1>" + regionMeanCh1[j] + "</rMean1>\n");
					writer.write("<rMean2>" + regionMeanCh2[j] + "</rMean2>\n");
					writer.write("<rMin1>" + minValueRegionCh1[j] + "</rMin1>\n");
					writer.write("<rMin2>" + minValueRegionCh2[j] + "</rMin2>\n");
					writer.write("<rNotCellMin1>" + minValueRegionNotCellCh1[j] + "</rNotCellMin1>\n");
					writer.write("<rNotCellMin2>" + minValueRegionNotCellCh2[j] + "</rNotCellMin2>\n");
					writer.write("<rBot5per1>" + regionBottomNPercentValueCh1[j] + "</rBot5per1>\n");
					writer.write("<rBot5per2>" + regionBottomNPercentValueCh2[j] + "</rBot5per2>\n");
					writer.write("<rNotCellBot5per1>" + regionNotCellBottomNPercentValueCh1[j] + "</rNotCellBot5per1>\n");
					writer.write("<rNotCellBot5per2>" + regionNotCellBottomNPercentValueCh2[j] + "</rNotCellBot5per2>\n");
					
					writer.write("<area>" + cellArea[j] + "</area>\n");
					writer.write("<mean1>" + cellMeanCh1[j] + "</mean1>\n");
					writer.write("<mean2>" + cellMeanCh2[j] + "</mean2>\n");
					writer.write("<Top3mean1>" + cellTop3MeanCh1[j] + "</Top3mean1>\n");
					writer.write("<Top3mean2>" + cellTop3MeanCh2[j] + "</Top3mean2>\n");
					writer.write("<Top5mean1>" + cellTop5MeanCh1[j] + "</Top5mean1>\n");
					writer.write("<Top5mean2>" + cellTop5MeanCh2[j] + "</Top5mean2>\n");
					writer.write("<median1>" + cellMedianCh1[j] + "</median1>\n");
					writer.write("<median2>" + cellMedianCh2[j] + "</median2>\n");
					writer.write("<meanVSstd1>" + cellMeanVScellStdCh1[j] + "</meanVSstd1>\n");
					writer.write("<meanVSstd2>" + cellMeanVScellStdCh2[j] + "</meanVSstd2>\n");	
					writer.write("<meanNotCellVSCell1>" + regionNotCellMeanVSCellMeanCh1[j] + "</meanNotCellVSCell1>\n");
					writer.write("<meanNotCellVSCell2>" + regionNotCellMeanVSCellMeanCh2[j] + "</meanNotCellVSCell2>\n");

					writer.write("<LoG10ch1>" + energyLoG10Ch1[j] + "</LoG10ch1>\n");
					writer.write("<LoG10ch2>" + energyLoG10Ch2[j] + "</LoG10ch2>\n");
					writer.write("<LoG3ch1>" + energyLoG3Ch1[j] + "</LoG3ch1>\n");
					writer.write("<LoG3ch2>" + energyLoG3Ch2[j] + "</LoG3ch2>\n");
					writer.write("<steerable4ch1>" + energySteerable4Ch1[j] + "</steerable4ch1>\n");
					writer.write("<steerable4ch2>" + energySteerable4Ch2[j] + "</steerable4ch2>\n");
					
					writer.write("<outline>\n");
					// Segmentation type codes: 0 ovuscule, 1 e-snake, 2 region
					if (segmentationType[j] == CTExtractedData.OVUSCULE)
						writer.write("<type>OVUSCULE</type>\n");
					else if (segmentationType[j] == CTExtractedData.ESNAKE)
						writer.write("<type>ESNAKE</type>\n");
					else if (segmentationType[j] == CTExtractedData.REGION)
						writer.write("<type>REGION</type>\n");
					// If segmentationType[j] matches none of the three constants, no type element
					// is written, but qos, circ and the outline coordinates still are.
					writer.write("<qos>" + segmentationQuality[j] + "</qos>\n");
					writer.write("<circ>" + cellCircularity[j] + "</circ>\n");

					// M may be 0, in which case Npol is 0 and both coordinate elements are written
					// empty.
					int M = cellOutline[j].npoints;
					writer.write("<Npol>" + M + "</Npol>\n");

					String xVec = "";
					String yVec = "";
					// The first coordinate is written without a separator and later ones with a
					// leading tab, so there is no stray tab. For example, x values 10, 11, 12
					// become "10\t11\t12".
					if (M > 0) {
						xVec = "" + cellOutline[j].xpoints[0];
						yVec = "" + cellOutline[j].ypoints[0];
					}
					for (int n = 1; n < M; n++) {
						xVec += "\t" + cellOutline[j].xpoints[n];
						yVec += "\t" + cellOutline[j].ypoints[n];
					}
					writer.write("<x>" + xVec + "</x>\n");
					writer.write("<y>" + yVec + "</y>\n");
					writer.write("</outline\n>");

					writer.write("<mother>" + mother[j] + "</mother>\n");
					// children[j] must be non-null for every region. Its size and elements are
					// written in Vector order, one child element per entry; a region without
					// children gets Nch 0 and no child elements.
					int Nchildren = children[j].size();
					writer.write("<Nch>" + Nchildren + "</Nch>\n");
					for (int k = 0; k < Nchildren; k++) {
						writer.write("<child>" + children[j].elementAt(k) + "</child>\n");

					}

				}

				// The frame is closed only after all of its Nregions cell groups are written.
				writer.write("</frame>\n");

			}

			// The root is closed after the last frame; with zero frames the file still holds the
			// ROI and parameter elements.
			writer.write("</results>\n");
			writer.flush();
			writer.close();

		} catch (IOException e) {
			// Any IOException from opening, writing or closing ends here, so a failure mid-frame
			// leaves a file without its closing tags.
			IJ.error("IOError: " + e.getMessage());
		}
	}

}
