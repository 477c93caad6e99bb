package io;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

/**
 * Static readers for the image folders, for the results written by CTOutput.saveXML and for the
 * param.xml settings file.
 */
public class CTInput {

	// Lower-case endings of the files listed as frames
	private static final String[] imageExtensions = { ".tif", ".tiff", ".png", ".jpg", ".jpeg", ".gif", ".bmp",
			".pgm", ".dcm", ".fits" };

	/**
	 * Function that lists the images of a folder.
	 * 
	 * @param folder folder holding one image per frame
	 * @return the image file names sorted by name, which is the frame order; null when the folder
	 *         holds no image or cannot be listed
	 */
	public static String[] getListDir(String folder) {
		String[] names = new File(folder).list();
		if (names == null)
			return null;

		ArrayList<String> images = new ArrayList<String>();
		for (String name : names) {
			// Hidden files, such as the "._" copies some systems leave beside each file, are not
			// frames even when they end in .tif.
			if (name.startsWith("."))
				continue;
			String lowerName = name.toLowerCase(Locale.ROOT);
			for (String extension : imageExtensions) {
				if (lowerName.endsWith(extension)) {
					images.add(name);
					break;
				}
			}
		}
		if (images.isEmpty())
			return null;
		// Plain string order, so frame numbers need leading zeros: frame10 sorts before frame2.
		String[] list = images.toArray(new String[images.size()]);
		Arrays.sort(list);
		return list;
	}

	/**
	 * Function that reads an image as a float processor.
	 * 
	 * @param folder folder of the image
	 * @param file   file name of the image in that folder
	 * @param roi    region to crop to, or null for the whole image
	 * @return the image converted to float, cropped to the bounds of roi when one is given
	 */
	public static FloatProcessor readProcessor(String folder, String file, Roi roi) {
		ImagePlus image = IJ.openImage(new File(folder, file).getPath());
		// For a stack, only the first slice is read.
		FloatProcessor processor = (FloatProcessor) image.getProcessor().convertToFloat();
		if (roi != null) {
			// The crop has the size of the roi bounds, clipped to the image when the roi extends
			// past its edge.
			processor.setRoi(roi.getBounds());
			processor = (FloatProcessor) processor.crop();
		}
		return processor;
	}

	/**
	 * Function that reads back an xml file written by CTOutput.saveXML.
	 * 
	 * @param file          full name of the xml file, extension included
	 * @param runParameters receives the ROI box and the parameters of the run
	 * @param extractedData receives one new object per frame
	 * @param linkedData    receives the connectivity information of each frame
	 * @return false when the file is missing or ill-formed, or when its number of frames is not
	 *         the length of the arrays
	 */
	public static boolean loadXML(String file, CTRunParameters runParameters, CTExtractedData[] extractedData,
			CTConnectivity[] linkedData) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
			Element root = document.getDocumentElement();

			// The number of frames must match before anything is filled in
			NodeList frames = root.getElementsByTagName("frame");
			if (getInt(root, "Nim") != extractedData.length || frames.getLength() != extractedData.length)
				return false;

			// ROI box
			runParameters.roiBox = new Rectangle(getInt(root, "xMin"), getInt(root, "yMin"), getInt(root, "W"),
					getInt(root, "H"));

			// Parameters of the run
			runParameters.regularizationIter = getInt(root, "iter");
			runParameters.lambda = getDouble(root, "lambda");
			runParameters.sigma = getDouble(root, "sigma");
			runParameters.sigmaNotMovingRegion = getDouble(root, "NMR");
			runParameters.regionOffset = getInt(root, "offset");
			runParameters.upDisplacement = getDouble(root, "upD");
			runParameters.downDisplacement = getDouble(root, "downD");
			runParameters.lateralDisplacement = getDouble(root, "latD");

			for (int i = 0; i < extractedData.length; i++) {
				Element frame = (Element) frames.item(i);
				int Nregions = getInt(frame, "Nreg");

				double[] regionCentroidX = new double[Nregions];
				double[] regionCentroidY = new double[Nregions];
				double[] regionArea = new double[Nregions];
				double[] cellArea = new double[Nregions];
				int[] regionXmin = new int[Nregions];
				int[] regionXmax = new int[Nregions];
				int[] regionYmin = new int[Nregions];
				int[] regionYmax = new int[Nregions];
				double[] cellMeanCh1 = new double[Nregions];
				double[] cellMeanCh2 = new double[Nregions];
				double[] cellTop3MeanCh1 = new double[Nregions];
				double[] cellTop3MeanCh2 = new double[Nregions];
				double[] cellTop5MeanCh1 = new double[Nregions];
				double[] cellTop5MeanCh2 = new double[Nregions];
				double[] cellMedianCh1 = new double[Nregions];
				double[] cellMedianCh2 = new double[Nregions];
				double[] regionMeanCh1 = new double[Nregions];
				double[] regionMeanCh2 = new double[Nregions];
				double[] minValueRegionCh1 = new double[Nregions];
				double[] minValueRegionCh2 = new double[Nregions];
				double[] minValueRegionNotCellCh1 = new double[Nregions];
				double[] minValueRegionNotCellCh2 = new double[Nregions];
				double[] regionBottomNPercentValueCh1 = new double[Nregions];
				double[] regionBottomNPercentValueCh2 = new double[Nregions];
				double[] regionNotCellBottomNPercentValueCh1 = new double[Nregions];
				double[] regionNotCellBottomNPercentValueCh2 = new double[Nregions];
				double[] energyLoG10Ch1 = new double[Nregions];
				double[] energyLoG10Ch2 = new double[Nregions];
				double[] energyLoG3Ch1 = new double[Nregions];
				double[] energyLoG3Ch2 = new double[Nregions];
				double[] energySteerable4Ch1 = new double[Nregions];
				double[] energySteerable4Ch2 = new double[Nregions];
				int[] segmentationType = new int[Nregions];
				double[] segmentationQuality = new double[Nregions];
				double[] cellCircularity = new double[Nregions];
				double[] cellMeanVScellStdCh1 = new double[Nregions];
				double[] cellMeanVScellStdCh2 = new double[Nregions];
				double[] regionNotCellMeanVSCellMeanCh1 = new double[Nregions];
				double[] regionNotCellMeanVSCellMeanCh2 = new double[Nregions];
				Polygon[] cellOutline = new Polygon[Nregions];
				CTConnectivity connectivity = new CTConnectivity(Nregions);
				connectivity.frame = i;

				// Cells are flat siblings inside <frame>: each <cell> gives the index that the
				// following fields belong to, up to the next <cell>. <rW> and <rH> are not read,
				// the widths and heights are recomputed from the extremes below.
				int j = -1;
				for (Node node = frame.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					String value = node.getTextContent().trim();
					switch (node.getNodeName()) {
					case "cell": j = Integer.parseInt(value); break;
					case "track": connectivity.trackLabel[j] = Integer.parseInt(value); break;
					case "rXc": regionCentroidX[j] = Double.parseDouble(value); break;
					case "rYc": regionCentroidY[j] = Double.parseDouble(value); break;
					case "rArea": regionArea[j] = Double.parseDouble(value); break;
					case "rXmin": regionXmin[j] = Integer.parseInt(value); break;
					case "rXmax": regionXmax[j] = Integer.parseInt(value); break;
					case "rYmin": regionYmin[j] = Integer.parseInt(value); break;
					case "rYmax": regionYmax[j] = Integer.parseInt(value); break;
					case "rMean1": regionMeanCh1[j] = Double.parseDouble(value); break;
					case "rMean2": regionMeanCh2[j] = Double.parseDouble(value); break;
					case "rMin1": minValueRegionCh1[j] = Double.parseDouble(value); break;
					case "rMin2": minValueRegionCh2[j] = Double.parseDouble(value); break;
					case "rNotCellMin1": minValueRegionNotCellCh1[j] = Double.parseDouble(value); break;
					case "rNotCellMin2": minValueRegionNotCellCh2[j] = Double.parseDouble(value); break;
					case "rBot5per1": regionBottomNPercentValueCh1[j] = Double.parseDouble(value); break;
					case "rBot5per2": regionBottomNPercentValueCh2[j] = Double.parseDouble(value); break;
					case "rNotCellBot5per1": regionNotCellBottomNPercentValueCh1[j] = Double.parseDouble(value); break;
					case "rNotCellBot5per2": regionNotCellBottomNPercentValueCh2[j] = Double.parseDouble(value); break;
					case "area": cellArea[j] = Double.parseDouble(value); break;
					case "mean1": cellMeanCh1[j] = Double.parseDouble(value); break;
					case "mean2": cellMeanCh2[j] = Double.parseDouble(value); break;
					case "Top3mean1": cellTop3MeanCh1[j] = Double.parseDouble(value); break;
					case "Top3mean2": cellTop3MeanCh2[j] = Double.parseDouble(value); break;
					case "Top5mean1": cellTop5MeanCh1[j] = Double.parseDouble(value); break;
					case "Top5mean2": cellTop5MeanCh2[j] = Double.parseDouble(value); break;
					case "median1": cellMedianCh1[j] = Double.parseDouble(value); break;
					case "median2": cellMedianCh2[j] = Double.parseDouble(value); break;
					case "meanVSstd1": cellMeanVScellStdCh1[j] = Double.parseDouble(value); break;
					case "meanVSstd2": cellMeanVScellStdCh2[j] = Double.parseDouble(value); break;
					case "meanNotCellVSCell1": regionNotCellMeanVSCellMeanCh1[j] = Double.parseDouble(value); break;
					case "meanNotCellVSCell2": regionNotCellMeanVSCellMeanCh2[j] = Double.parseDouble(value); break;
					case "LoG10ch1": energyLoG10Ch1[j] = Double.parseDouble(value); break;
					case "LoG10ch2": energyLoG10Ch2[j] = Double.parseDouble(value); break;
					case "LoG3ch1": energyLoG3Ch1[j] = Double.parseDouble(value); break;
					case "LoG3ch2": energyLoG3Ch2[j] = Double.parseDouble(value); break;
					case "steerable4ch1": energySteerable4Ch1[j] = Double.parseDouble(value); break;
					case "steerable4ch2": energySteerable4Ch2[j] = Double.parseDouble(value); break;
					case "outline":
						Element outline = (Element) node;
						// A type saveXML could not name was not written and stays 0
						String type = getText(outline, "type", "");
						if (type.equals("ESNAKE"))
							segmentationType[j] = CTExtractedData.ESNAKE;
						else if (type.equals("REGION"))
							segmentationType[j] = CTExtractedData.REGION;
						else
							segmentationType[j] = CTExtractedData.OVUSCULE;
						segmentationQuality[j] = getDouble(outline, "qos");
						cellCircularity[j] = getDouble(outline, "circ");
						// Coordinates are tab-separated; with zero points <x> and <y> are empty
						int M = getInt(outline, "Npol");
						String[] xVec = getText(outline, "x", null).split("\t");
						String[] yVec = getText(outline, "y", null).split("\t");
						cellOutline[j] = new Polygon();
						for (int n = 0; n < M; n++)
							cellOutline[j].addPoint(Integer.parseInt(xVec[n]), Integer.parseInt(yVec[n]));
						break;
					case "mother": connectivity.mother[j] = Integer.parseInt(value); break;
					case "child": connectivity.children[j].addElement(Integer.parseInt(value)); break;
					default: break;
					}
				}

				CTExtractedData data = new CTExtractedData();
				data.setNregions(Nregions);
				data.setRegionCentroidX(regionCentroidX);
				data.setRegionCentroidY(regionCentroidY);
				data.setRegionArea(regionArea);
				data.setCellArea(cellArea);
				data.setRegionXmin(regionXmin);
				data.setRegionXmax(regionXmax);
				data.setRegionYmin(regionYmin);
				data.setRegionYmax(regionYmax);
				data.recomputeRegionWidthFromExtremes();
				data.recomputeRegionHeightFromExtremes();
				data.setCellMeanCh1(cellMeanCh1);
				data.setCellMeanCh2(cellMeanCh2);
				data.setCellTop3MeanCh1(cellTop3MeanCh1);
				data.setCellTop3MeanCh2(cellTop3MeanCh2);
				data.setCellTop5MeanCh1(cellTop5MeanCh1);
				data.setCellTop5MeanCh2(cellTop5MeanCh2);
				data.setCellMedianCh1(cellMedianCh1);
				data.setCellMedianCh2(cellMedianCh2);
				data.setRegionMeanCh1(regionMeanCh1);
				data.setRegionMeanCh2(regionMeanCh2);
				data.setMinValueRegionCh1(minValueRegionCh1);
				data.setMinValueRegionCh2(minValueRegionCh2);
				data.setMinValueRegionNotCellCh1(minValueRegionNotCellCh1);
				data.setMinValueRegionNotCellCh2(minValueRegionNotCellCh2);
				data.setRegionBottomNPercentValueCh1(regionBottomNPercentValueCh1);
				data.setRegionBottomNPercentValueCh2(regionBottomNPercentValueCh2);
				data.setRegionNotCellBottomNPercentValueCh1(regionNotCellBottomNPercentValueCh1);
				data.setRegionNotCellBottomNPercentValueCh2(regionNotCellBottomNPercentValueCh2);
				data.setEnergyLoG10Ch1(energyLoG10Ch1);
				data.setEnergyLoG10Ch2(energyLoG10Ch2);
				data.setEnergyLoG3Ch1(energyLoG3Ch1);
				data.setEnergyLoG3Ch2(energyLoG3Ch2);
				data.setEnergySteerable4Ch1(energySteerable4Ch1);
				data.setEnergySteerable4Ch2(energySteerable4Ch2);
				data.setSegmentationType(segmentationType);
				data.setSegmentationQuality(segmentationQuality);
				data.setCellCircularity(cellCircularity);
				data.setCellMeanVScellStdCh1(cellMeanVScellStdCh1);
				data.setCellMeanVScellStdCh2(cellMeanVScellStdCh2);
				data.setRegionNotCellMeanVSCellMeanCh1(regionNotCellMeanVSCellMeanCh1);
				data.setRegionNotCellMeanVSCellMeanCh2(regionNotCellMeanVSCellMeanCh2);
				data.setCellOutline(cellOutline);
				data.setRegionLabelMap(getLabelMap(runParameters.roiBox.width, runParameters.roiBox.height, cellOutline));

				extractedData[i] = data;
				linkedData[i] = connectivity;
			}
			return true;
		} catch (Exception e) {
			// Parser errors, missing elements, numbers that do not parse and cell indices out of
			// range all mean an ill-formed file. The caller reports it.
			return false;
		}
	}

	/**
	 * Function that reads the feature parameters from param.xml. The file holds one element per
	 * value inside a {@code <param>} root:
	 * 
	 * <pre>
	 * &lt;?xml version="1.0" ?&gt;
	 * &lt;param&gt;
	 * &lt;threshold&gt;0&lt;/threshold&gt;
	 * &lt;scale&gt;2&lt;/scale&gt;
	 * &lt;/param&gt;
	 * </pre>
	 * 
	 * @param path full name of the parameter file
	 * @return [0] the LoG energy threshold, [1] the steerable filter scale; null when the file is
	 *         missing or cannot be read
	 */
	public static double[] loadParamXML(String path) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
			Element root = document.getDocumentElement();
			double[] par = new double[2];
			par[0] = getDouble(root, "threshold");
			par[1] = getDouble(root, "scale");
			return par;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the region label map the watershed would have given: each cell's outline filled with
	 * 11 + its index, 0 elsewhere. A pixel belongs to a cell when its coordinates are inside the
	 * outline, the same rule CTCellAnalyzer uses to count the cell area. Where outlines overlap,
	 * the higher index wins.
	 */
	private static FloatProcessor getLabelMap(int width, int height, Polygon[] cellOutline) {
		FloatProcessor labelMap = new FloatProcessor(width, height);
		Rectangle mapBounds = new Rectangle(width, height);
		for (int j = 0; j < cellOutline.length; j++) {
			// Only the part of the outline's bounding box that lies on the map is scanned
			Rectangle box = cellOutline[j].getBounds().intersection(mapBounds);
			for (int y = box.y; y < box.y + box.height; y++)
				for (int x = box.x; x < box.x + box.width; x++)
					if (cellOutline[j].contains(x, y))
						labelMap.setf(x, y, 11 + j);
		}
		return labelMap;
	}

	/**
	 * Text of the first element named tag below parent, or defaultText when there is none.
	 */
	private static String getText(Element parent, String tag, String defaultText) {
		Node node = parent.getElementsByTagName(tag).item(0);
		if (node == null)
			return defaultText;
		return node.getTextContent().trim();
	}

	private static int getInt(Element parent, String tag) {
		return Integer.parseInt(getText(parent, tag, null));
	}

	private static double getDouble(Element parent, String tag) {
		return Double.parseDouble(getText(parent, tag, null));
	}
}
