/*
 * Shows an ImageJ stack window whose canvas draws each frame's cells over the image: centroids,
 * labels and outlines, plus the links between cells of consecutive frames. Region data comes from
 * extractedData and mother/children links from linkedData, both indexed by frame. With the point
 * tool, clicks print a cell's details or add or remove links, and every link edit rebuilds all
 * track labels. Each mode change or click repaints this overlay and its partner, so
 * setOtherChannel must be called before use.
 */
package display;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.StackWindow;
import ij.gui.Toolbar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import structures.CTConnectivity;
import structures.CTExtractedData;

//uses ImageJ tools
public class CTOverlay{

	public CTCanvas				canvas;
	StackWindow					stackWindow		= null;

	private CTExtractedData[]	extractedData;
	private CTConnectivity[]	linkedData;
	private int					Nstack;
	private int					labelTmp;
	private CTOverlay			otherChannel	= null;

	public CTOverlay(ImagePlus imageplus, CTExtractedData[] extractedData, CTConnectivity[] linkedData){

		this.extractedData = extractedData;
		this.linkedData = linkedData;
		Nstack = extractedData.length;

		// The fields above must be set first, because the CTCanvas constructor reads Nstack and
		// extractedData.
		canvas = new CTCanvas(imageplus);
		stackWindow = new StackWindow(imageplus, canvas);
	}
	
	public void setOtherChannel(CTOverlay otherChannel){

		this.otherChannel = otherChannel;
	}

	/**
	 * Resets every cell to -1, then scans frames and cells in order. Each cell still at -1 starts
	 * a new label, and labelTrack pushes that label to all of its descendants, so daughters share
	 * their mother's label. Example: frame 0 cell 0 with children {0, 2} and cell 1 with child {1}
	 * gives label 0 to three cells and label 1 to two. labelTmp ends as the track count.
	 */
	private void reLabelTracks(){

		for(int i = 0; i < Nstack; i++){
			int Nregions = linkedData[i].Nregions;
			linkedData[i].trackLabel = new int[Nregions];
			for(int j = 0; j < Nregions; j++){
				linkedData[i].trackLabel[j] = -1;
			}
		}
		labelTmp = 0;
		for(int frame = 0; frame < Nstack; frame++){
			int Nregions = linkedData[frame].Nregions;
			for(int cell = 0; cell < Nregions; cell++){
				if(linkedData[frame].trackLabel[cell] == -1){
					labelTrack(frame, cell, labelTmp);
					labelTmp++;
				}
			}
		}
	}

	/**
	 * Each level of recursion moves one frame forward through children, so the depth equals the
	 * longest descendant chain.
	 */
	private void labelTrack(int frame, int cell, int label){

		linkedData[frame].trackLabel[cell] = label;
		int Ndaughters = linkedData[frame].children[cell].size();
		if(Ndaughters != 0){
			for(int i = 0; i < Ndaughters; i++){
				labelTrack(frame+1, linkedData[frame].children[cell].elementAt(i), label);
			}
		}
		else{
			return;
		}
	}

	public void dispose(){

		stackWindow.dispose();
	}

	public class CTCanvas extends ImageCanvas implements MouseListener{

		/**
		 * Edit states decide what a point-tool click does.
		 */
		public final static int	IDLESTATE               = 0;
		public final static int	REMOVECONECTIONSTATE    = 1;
		public final static int	ADDCONECTIONSTATE       = 2;

		public final static int NOLABELMODE             = 0;
		public final static int TRACKLABELMODE          = 1;
		public final static int CELLLABELMODE           = 2;

		/**
		 * Display modes choose between arrows to the next frame and tracks drawn back through
		 * earlier frames.
		 */
		public final static int NOTRACKINGMODE          = 0;
		public final static int PAIRINGMODE             = 1;
		public final static int TRACKMODE               = 2;

		private final static int MAXCOLORS = 500;

		private Color            	centerColor;
		private Color[]				outlineColor	= null;
		private Color[]         	trackLUT        = null;
		private Color		     	pairingColor;
		private double           	mag;
		private Rectangle        	rectOffset;
		private int              	currentFrame;
		private int              	editMode;
		private int              	labelMode;
		private int              	displayMode;
		/**
		 * These hold the link source chosen in ADDCONECTIONSTATE; -1 in both means nothing is
		 * selected.
		 */
		private int              	cellNumberOld   = -1;
		private int              	frameOld        = -1;
		private boolean          	showOutline;

		public CTCanvas(ImagePlus imp){

			super(imp);
			this.imp = imp;

			centerColor = Color.yellow;
			pairingColor = Color.red;
			editMode = IDLESTATE;
			labelMode = NOLABELMODE;
			displayMode = NOTRACKINGMODE;
			showOutline = false;
			int nMaxCells = 0;
			for(int i = 0; i < Nstack; i++){
				int nRegions = extractedData[i].getNregions();
				if(nRegions > nMaxCells){
					nMaxCells = nRegions;
				}
			}
			// Each track label starts at a distinct cell, so the largest frame's cell count times
			// the frame count bounds how many labels reLabelTracks can hand out.
			trackLUT = CTLUT.createLUTColor(nMaxCells*Nstack);
			outlineColor = CTLUT.createLUTColor(nMaxCells);
		}
		
		private void updateWindows(){
			
			this.repaint();
			otherChannel.canvas.repaint();
		}
		
		public void setLabelMode(int mode){
			
			labelMode = mode;
			updateWindows();
		}
		public void setDisplayMode(int mode){
			
			displayMode = mode;
			updateWindows();
		}
		
		public void showCellOutline(boolean showOutline){
			
			this.showOutline = showOutline;
			updateWindows();
		}

		@Override
		public void mouseClicked(MouseEvent e){

			// ImageJ's press and release handling run on click, while this class's empty
			// mousePressed keeps them from running on press. The release ends the press, or ImageJ
			// takes it for a long click and opens its popup menu.
			super.mousePressed(e);
			super.mouseReleased(e);
			if(Toolbar.getToolId() == Toolbar.POINT){
				int x = canvas.offScreenX(e.getX());
				int y = canvas.offScreenY(e.getY());
				currentFrame = imp.getSlice()-1;
				switch(editMode){
				default:
					// The label map holds a float in int bits. Rounded and reduced by 11, it gives
					// the region index, and only a non-negative result counts as a cell.
					int cellId = (int)Math.round(Float.intBitsToFloat(extractedData[currentFrame].getRegionLabelMap().get(x,y))) - 11;
					if(cellId >= 0){
						extractedData[currentFrame].printCellInfo(cellId);
					}
				break;
				case ADDCONECTIONSTATE:
					// An Alt-click links the selected source to the cell under the pointer in the
					// next frame's label map, but only if that target has no mother. The selection
					// is kept, so further Alt-clicks can add more daughters.
					if((e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK){
						// frameOld equals currentFrame only after a selection, since clearing it
						// sets -1.
						if(currentFrame == frameOld && currentFrame+1 < extractedData.length){
							int cellNumber = (int)Math.round(Float.intBitsToFloat(extractedData[currentFrame+1].getRegionLabelMap().get(x,y))) - 11;
							if(cellNumber >= 0){
								if(linkedData[currentFrame+1].mother[cellNumber] == -1){
									linkedData[currentFrame+1].mother[cellNumber] = cellNumberOld;
									linkedData[currentFrame].children[cellNumberOld].addElement(cellNumber);
									reLabelTracks();
								}
							}
						}
					}
					else{
						// A plain click selects the source; only a cell without children can be
						// chosen, and any other click clears the selection.
						int cellNumber = (int)Math.round(Float.intBitsToFloat(extractedData[currentFrame].getRegionLabelMap().get(x,y))) - 11;
						if(cellNumber >= 0){
							if(linkedData[currentFrame].children[cellNumber].size() == 0){
								cellNumberOld = cellNumber;
								frameOld = currentFrame;
							}
							else{
								cellNumberOld = -1;
								frameOld = -1;
							}
						}
						else{
							cellNumberOld = -1;
							frameOld = -1;
						}
					}
				break;
				case REMOVECONECTIONSTATE:
					cellNumberOld = -1;
					frameOld = -1;
					int cellNumber = (int)Math.round(Float.intBitsToFloat(extractedData[currentFrame].getRegionLabelMap().get(x,y))) - 11;
					if(cellNumber >= 0){
						if(linkedData[currentFrame].children[cellNumber].size() > 0){
							int Ndaughters = linkedData[currentFrame].children[cellNumber].size();
							// Walking from the end keeps the remaining indices valid while
							// removeElementAt shifts the vector. Each freed daughter starts its
							// own track after relabelling.
							for(int i = Ndaughters-1; i >= 0; i--){
								int daug = linkedData[currentFrame].children[cellNumber].elementAt(i);
								linkedData[currentFrame].children[cellNumber].removeElementAt(i);
								linkedData[currentFrame+1].mother[daug] = -1;
							}
							reLabelTracks();
						}
					}
				break;
				}
				updateWindows();
			}
		}

		public void mouseEntered(MouseEvent e){}

		public void mouseExited(MouseEvent e){}

		public void mouseReleased(MouseEvent e){}

		public void mousePressed(MouseEvent e){}

		public void setEditMode(int state){

			editMode = state;
			updateWindows();
		}

		public void paint(Graphics g){

			super.paint(g);

			// Screen position is mag times the offset from the visible source rectangle's origin,
			// less one pixel.
			mag = getMagnification();
			rectOffset = canvas.getSrcRect();
			currentFrame = imp.getSlice()-1;
			int Ncenters = extractedData[currentFrame].getNregions();
			double[] cX = extractedData[currentFrame].getRegionCentroidX();
			double[] cY = extractedData[currentFrame].getRegionCentroidY();
			Polygon[] cellOutline = extractedData[currentFrame].getCellOutline();

			g.setColor(centerColor);
			for(int i = 0; i < Ncenters; i++){
				int x0 = (int)(mag*(cX[i]-rectOffset.x)-1);
				int y0 = (int)(mag*(cY[i]-rectOffset.y)-1);
				g.drawLine(x0, y0-3, x0, y0+3);
				g.drawLine(x0-3, y0, x0+3, y0);
			}
			
			g.setColor(centerColor);
			for(int i = 0; i < Ncenters; i++){
				if(labelMode == TRACKLABELMODE){
					g.drawString(""+linkedData[currentFrame].trackLabel[i], (int)(mag*(cX[i]-rectOffset.x)-1), (int)(mag*(cY[i]-rectOffset.y)-1));
				}
				else if(labelMode == CELLLABELMODE){
					g.drawString(""+i,(int)(mag*(cX[i]-rectOffset.x)-1),(int)(mag*(cY[i]-rectOffset.y)-1));
				}
			}
			
			// Outline colour follows the label mode: by cell index, by track, or by segmentation
			// type. Cells without a polygon are skipped.
			if(showOutline){
				for(int i=0;i<Ncenters;i++){
					if(labelMode == CELLLABELMODE){
						g.setColor(outlineColor[i]);
					}
					else if(labelMode == TRACKLABELMODE){
						g.setColor(trackLUT[linkedData[currentFrame].trackLabel[i]]);
					}
					else if(labelMode == NOLABELMODE){
						g.setColor(CTExtractedData.segmentationTypeColor[extractedData[currentFrame].getSegmentationType()[i]]);
					}
	
					if(cellOutline[i] != null){
						int npoints = cellOutline[i].npoints;
						int[] xpoints = new int[npoints];
						int[] ypoints = new int[npoints];
						for(int point=0;point<npoints;point++){
							xpoints[point] = (int)(mag*(cellOutline[i].xpoints[point]-rectOffset.x));
							ypoints[point] = (int)(mag*(cellOutline[i].ypoints[point]-rectOffset.y));
						}
						g.drawPolygon(xpoints,ypoints,npoints);
					}
				}
			}
			
			g.setColor(pairingColor);
			// Arrows go from each cell to each of its children. Nothing is drawn on the last
			// frame.
			if(displayMode == PAIRINGMODE){
				if(currentFrame+1 != extractedData.length){
					double[] cX2 = extractedData[currentFrame+1].getRegionCentroidX();
					double[] cY2 = extractedData[currentFrame+1].getRegionCentroidY();
					for(int i=0;i<Ncenters;i++){
						int Ndaughters = linkedData[currentFrame].children[i].size();
						for(int j=0;j<Ndaughters;j++){
							int xd1 = (int)((cX[i]-rectOffset.x)*mag);
							int yd1 = (int)((cY[i]-rectOffset.y)*mag);
							int xd2 = (int)((cX2[linkedData[currentFrame].children[i].elementAt(j)]-rectOffset.x)*mag);
							int yd2 = (int)((cY2[linkedData[currentFrame].children[i].elementAt(j)]-rectOffset.y)*mag);
							drawArrow(g,xd1,yd1,xd2,yd2);
						}
					}
					// Dots mark the next-frame centroids an Alt-click can target.
					if(editMode == ADDCONECTIONSTATE){
						int Ncenters2 = extractedData[currentFrame+1].getNregions();
						for(int i=0;i<Ncenters2;i++){
							g.fillOval((int)(mag*(cX2[i]-rectOffset.x)-1),(int)(mag*(cY2[i]-rectOffset.y)-1),3,3);
						}
					}
				}
			}
			else if(displayMode == TRACKMODE){
				int MAXDEPTH = Integer.MAX_VALUE;
				for(int i=0;i<Ncenters;i++){
					int depth=0;
					boolean trackEnded=false;
					int ilocal=i;
					g.setColor(trackLUT[(linkedData[currentFrame].trackLabel[i]%MAXCOLORS)]);
					// Each step draws from the cell's centroid in frame f to its mother's in frame
					// f-1, then moves to the mother. It stops at frame 0 or at a cell with no
					// mother. For example, a chain from frame 3 that has no mother in frame 1
					// draws two segments.
					while(currentFrame-depth>0 && depth<MAXDEPTH && !trackEnded){
						double[] cX1 = extractedData[currentFrame-depth].getRegionCentroidX();
						double[] cY1 = extractedData[currentFrame-depth].getRegionCentroidY();
						double[] cX2 = extractedData[currentFrame-depth-1].getRegionCentroidX();
						double[] cY2 = extractedData[currentFrame-depth-1].getRegionCentroidY();
						int x1 = (int)(mag*(cX1[ilocal]-rectOffset.x)-1);
						int y1 = (int)(mag*(cY1[ilocal]-rectOffset.y)-1);
						
						int[] mother = linkedData[currentFrame-depth].mother;
						if(mother[ilocal]!=-1){
							int x2 = (int)(mag*(cX2[mother[ilocal]]-rectOffset.x)-1);
							int y2 = (int)(mag*(cY2[mother[ilocal]]-rectOffset.y)-1);
							ilocal = mother[ilocal];
							g.drawLine(x1,y1,x2,y2);
						}
						else{
							trackEnded=true;
						}
						depth++;
					}
				}
			}
		}

		private void drawArrow(Graphics g,int xd1,int yd1,int xd2,int yd2){

			// Barbs are 3/16 of the line length and sit 20 degrees either side of the reversed
			// direction. For example, (0,0) to (16,0) gives b = 3 and barbs ending at (13,-1) and
			// (13,1).
			double D = Math.sqrt((xd1-xd2)*(xd1-xd2)+(yd1-yd2)*(yd1-yd2));
			double theta = Math.atan2((yd2-yd1),(xd2-xd1));
			double b = 3.0*D/16.0;
			double alpha = 20*Math.PI/180; // 20 degrees

			g.drawLine(xd1,yd1,xd2,yd2);
			int x = (int)Math.round(xd2+b*Math.cos(alpha+theta+Math.PI));
			int y = (int)Math.round(yd2+b*Math.sin(alpha+theta+Math.PI));
			g.drawLine(x,y,xd2,yd2);
			x = (int)Math.round(xd2+b*Math.cos(-alpha+theta+Math.PI));
			y = (int)Math.round(yd2+b*Math.sin(-alpha+theta+Math.PI));
			g.drawLine(x,y,xd2,yd2);
		}
	}
}
