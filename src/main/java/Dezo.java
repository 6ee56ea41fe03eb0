/**
 * Renders a flat perspective view out of a cylindrical panorama held as packed int pixels.
 * dezoInit stores the source and derives the cylinder radius and the camera's vertical field of
 * view. It then calls initOutputSizeDependentVariables, which allocates two lattice rows holding
 * 16.16 source coordinates for each output column. Each dezoWarp call wraps the yaw, clamps zoom
 * and tilt, lets projectRow fill the top and bottom lattice rows, and then has render32 or
 * render32_antiAlias walk every output column between those two rows. Field-of-view and tilt
 * limits are shared state kept in degrees, and dezoWarp, changeTotalYawDegree, resize and
 * getMaxTilt do no work until the lattice rows exist.
 */
public class Dezo {
	static final double M_PI = 3.14159265359;
	
    /**
     * Status codes returned by the int methods; 0 means success.
     */
    static final int DEZO_OK = 0;
    static final int DEZO_INVALIDPARAM = 1;
    static final int DEZO_OUTOFMEMORY = 2;
    static final int DEZO_NOT_INIT = 3;
    
	static final double DEZO_FULL_CYLINDER = 360.0;
	
    static final int DEZO_OFF = 0;
    static final int DEZO_ON = 1;
    
  	/**
  	 * Upper bound for every width, height and stride accepted by dezoInit and
  	 * initOutputSizeDependentVariables.
  	 */
  	static final int DEZO_RIDICULOUSLY_BIG = 100000;
  	
  	/**
  	 * Integer half of m_outputWidth, used as the centre column by deriveVertFov and projectRow.
  	 */
  	int m_halfOutputWidth;
  	int m_outputWidth;
  	int m_outputHeight;
  	/**
  	 * dezoInit stores these one below the given source width and height; the anti-alias render
  	 * also reads the pixels at px+1 and py+1.
  	 */
  	int m_srcWidth;
  	int m_srcHeight;
  	int m_srcStride;
  	int m_bufferHeight;
  	int m_bufferWidth;
  	int m_bpp;
  	int m_filterType;
  	/**
  	 * Set when the panorama spans less than 360 degrees; getMaxFov then narrows the view, and
  	 * GetStartingYaw returns a nonzero offset.
  	 */
  	boolean m_partialStitchFlag = false;
  	boolean m_antiAliasFlag = false;
  	boolean m_motionBlurrFlag;
  	
  	/**
  	 * The Fov and Tilt values are in degrees; m_totalYawRadian alone is in radians.
  	 */
  	public double m_totalYawRadian;
  	public double m_horizFov;
  	public double m_vertFov;
	public double m_cameraFov;
	public double m_maxTilt;
  	/**
  	 * Cylinder radius in source pixels, m_srcWidth divided by the total yaw in radians, so one
  	 * pixel of arc is one source column.
  	 */
  	public double m_radius;
  	public double m_maxVertFov;
  	public double m_quality;
	public double m_currentFov;
  	int m_rendererType;
  	
  	int	m_outputOrigin;

  	/**
  	 * Indexed as row * m_srcStride + column, with one packed pixel per int.
  	 */
  	int[] m_bpIImage;			//	input buffer (the big square)
  	int[] m_bpOImage;			//	output buffer (DubView)

  	/**
  	 * Interleaved x,y pairs in 16.16 fixed point, two ints per output column; x is relative to the
  	 * view centre, and the current yaw is added to it at render time.
  	 */
  	int[] m_f32TopRow;			// top row of warp lattice
  	int[] m_f32BottomRow;		// bottom row of warp lattice
  	
   	int m_f32ViewTop;
  	int m_f32ViewBottom;
  	int m_f32ViewLeft;
  	int m_f32ViewRight;
  	/**
  	 * Current yaw as a 16.16 source column, set by dezoWarp.
  	 */
  	int m_f32CurPos;

	/**
	 * The camera's vertical half-angle, atan((m_srcHeight/2)/m_radius), is fitted to half the
	 * output height to give a focal length. The widest horizontal angle is then atan2 of half the
	 * output width over that focal length, doubled and returned in degrees. Returns 3.0 before the
	 * radius and width are set.
	 */
	public synchronized double getMaxFov (int outputWidth, int outputHeight) {
		if (m_radius == 0 || m_srcWidth == 0) {
			return 3.0;
		}
		
  		double halfAng = Math.atan2 (outputWidth/2.0, (outputHeight/2.0)/Math.tan ( Math.atan ((m_srcHeight/2.0)/m_radius) ));
  		halfAng *= 2.0;
  	
  		// with a partial stitch the maximum fov has to be shrunk until
  		// the starting yaw fits within half of the total yaw
  		if (m_partialStitchFlag && (m_totalYawRadian < halfAng) ) {
  			double startYaw; // in degree
  			int	halfWidth = outputWidth / 2;
  			int halfHeight = outputHeight / 2;
  			// The search starts from the total yaw and overwrites m_currentFov and m_vertFov on
  			// each step, so the view state is left at the angle it finds.
  			m_currentFov = m_totalYawRadian * 180.0 / M_PI;
  			startYaw = m_totalYawRadian / 2.0 * 180.0 / M_PI; // half totalYaw in degrees
  			// shave off one degree at a time
  			do {
  				m_currentFov -= 1.0;
  				// Vertical fov for this trial width, computed as in deriveVertFov but not clamped
  				// to the camera fov.
  				m_vertFov = Math.atan2 (halfHeight, (halfWidth)/Math.tan( m_currentFov/2.0 * M_PI/180.0 ));
  				m_vertFov = m_vertFov * 2.0 * 180.0 / M_PI; // in degrees, as GetStartingYaw reads it
  				
  				if (GetStartingYaw() <= startYaw) {
  					break;
  				}
  			} while (true);
  			
  			halfAng = m_currentFov * M_PI / 180;
  		} // partial stitch
  		
  		return halfAng * 180.0 / M_PI;
  	}

	/**
	 * Keeps the source size and lattice, but recomputes the radius, the camera fov and, through
	 * deriveVertFov, the vertical fov and max tilt for the new span.
	 */
	public synchronized int changeTotalYawDegree (double totalYawDegree) {
		if (m_outputWidth == 0 || m_outputHeight == 0 || m_f32TopRow == null || m_f32BottomRow == null) {
	  		return DEZO_NOT_INIT;
	  	}
		
		// Example: at 360 degrees m_srcWidth must stay below 26215, since 1.25 times it must be
		// under 32768, the largest whole part a 16.16 int can hold.
		if (totalYawDegree <= 10 || m_srcWidth * (1.0 + 90.0 / totalYawDegree) >= 32768) {
			return DEZO_INVALIDPARAM;
		}
	
		m_totalYawRadian = totalYawDegree * M_PI / 180.0;
  		// if modified, adjust other things
  		m_radius = m_srcWidth / m_totalYawRadian;
  		m_cameraFov = 2 * Math.atan ( (m_srcHeight/2.0) / m_radius );
  		m_cameraFov = m_cameraFov * 180.0 / M_PI;
  		deriveVertFov();
  		
  		// Any yaw other than a full cylinder marks the stitch as partial, and a full one clears it.
  		m_partialStitchFlag = (totalYawDegree != DEZO_FULL_CYLINDER);
  		
  		return DEZO_OK;
  	}
  	
	/**
	 * Returns 3.0 rather than a status code when the lattice has not been allocated.
	 */
	public double getTotalYawDegree() {
		if (m_outputWidth == 0 || m_outputHeight == 0 || m_f32TopRow == null || m_f32BottomRow == null) {
	  		return 3.0;
	  	}
	  
	  	return m_totalYawRadian * 180.0 / M_PI;
	}
	
	public int setAntiAliasFlag (boolean flag) {
		// can turn it on or off anytime
		m_antiAliasFlag = flag;
    	
		return DEZO_OK;
	}
 
  	/**
  	 * Same column walk as render32, but each output pixel blends the four source pixels around the
  	 * 16.16 position, weighted by its fractional parts.
  	 */
  	public void render32_antiAlias (int curPos, int bp1Size) {
  		int x;

  		int fz_srcWidth = m_srcWidth;
  		fz_srcWidth <<= 16;

  		int widthIn = bp1Size / m_bpp; // assume bp1Size is multiple of m_bpp, ie2, 3, or 4

  		int yGrad, xGrad;
  		int curx, cury;
  		int bTopx, bTopy;
  		int bBottomx, bBottomy;
  		int outIdx;
    	
  		int px, py;
  		int xRatio, yRatio;
  		int p1, p2, p3, p4;
  		int Rvalue, Gvalue, Bvalue;
    	
  		for (x=0; x < m_outputWidth; x++) {
    		// catch for wrap
    		bBottomx = m_f32BottomRow[x*2] + curPos;
    		bBottomy = m_f32BottomRow[x*2+1];
    		bTopx = m_f32TopRow[x*2] + curPos;
    		bTopy = m_f32TopRow[x*2+1];
    	
    		// catch for yawing past zero
    		while ( (bBottomx > fz_srcWidth) || (bTopx > fz_srcWidth) ) {
    			bBottomx -= fz_srcWidth;
    			bTopx -= fz_srcWidth;
    		}
    	
    		// Integer division truncates the per-row step, so the start point below is shifted to
    		// make the walk end exactly on the top point.
    		xGrad = (bTopx - bBottomx) / m_outputHeight;
    		yGrad = (bTopy - bBottomy) / m_outputHeight;
    	
      		// Example: bTopy - bBottomy = -1000 over 3 rows gives yGrad -333, so cury starts at
      		// bTopy + 999 and reaches bTopy after three steps.
      		cury = bBottomy + (bTopy - (bBottomy + yGrad * m_outputHeight));
    		curx = bBottomx + (bTopx - (bBottomx + xGrad * m_outputHeight));
    		// output column is filled from the bottom row upwards
    		outIdx = x + (m_outputHeight - 1) * m_outputWidth;
    	
      		// catch for yawing past zero
      		if (bTopx < 0)  {
    			while (curx >= 0) {
    				px = curx >> 16;
    				py = cury >> 16;
    				// 8-bit fractional weights of the four neighbouring pixels
    				xRatio = (curx - (px << 16)) >> 8;
    				yRatio = (cury - (py << 16)) >> 8;
    				p1 = m_bpIImage[py * m_srcStride + px];
    				p2 = m_bpIImage[py * m_srcStride + px + 1];
    				p3 = m_bpIImage[(py + 1) * m_srcStride + px];
    				p4 = m_bpIImage[(py + 1) * m_srcStride + px + 1];
    				// The four weights total 255*255 = 65025, so each channel sum stays below 2^24
    				// and bits 16-23 hold the blended byte.
    				Bvalue = (255 - xRatio) * (255 - yRatio) * (p1 & 0xff)
    						+ xRatio * (255 - yRatio) * (p2 & 0xff)
    						+ (255 - xRatio) * yRatio * (p3 & 0xff)
    						+ xRatio * yRatio * (p4 & 0xff);
    				Gvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff00) >> 8)
    						+ xRatio * (255 - yRatio) * ((p2 & 0xff00) >> 8)
    						+ (255 - xRatio) * yRatio * ((p3 & 0xff00) >> 8)
    						+ xRatio * yRatio * ((p4 & 0xff00) >> 8);
    				Rvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff0000) >> 16)
    						+ xRatio * (255 - yRatio) * ((p2 & 0xff0000) >> 16)
    						+ (255 - xRatio) * yRatio * ((p3 & 0xff0000) >> 16)
    						+ xRatio * yRatio * ((p4 & 0xff0000) >> 16);
    				// Each channel's bits 16-23 are moved into place: blue to bits 0-7, green to
    				// 8-15, red stays at 16-23, and alpha is forced opaque.
    				m_bpOImage[outIdx] = (Bvalue & 0xff0000) >> 16 | (Gvalue & 0xff0000) >> 8 | Rvalue & 0xff0000 | 0xff000000;
    			
    				curx += xGrad;
    				cury += yGrad;
    				outIdx -= m_outputWidth;
    			}
    			curx += fz_srcWidth;
      		}

      		// catch for yawing past 360
    		if (curx < 0) {
    			int wrapx = curx + fz_srcWidth;
    			while (wrapx <= fz_srcWidth - 1) {
    				px = wrapx >> 16;
    				py = cury >> 16;
    				xRatio = (wrapx - (px << 16)) >> 8;
    				yRatio = (cury - (py << 16)) >> 8;
    				p1 = m_bpIImage[py * m_srcStride + px];
    				p2 = m_bpIImage[py * m_srcStride + px + 1];
    				p3 = m_bpIImage[(py + 1) * m_srcStride + px];
    				p4 = m_bpIImage[(py + 1) * m_srcStride + px + 1];
    				Bvalue = (255 - xRatio) * (255 - yRatio) * (p1 & 0xff)
    						+ xRatio * (255 - yRatio) * (p2 & 0xff)
    						+ (255 - xRatio) * yRatio * (p3 & 0xff)
    						+ xRatio * yRatio * (p4 & 0xff);
    				Gvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff00) >> 8)
    						+ xRatio * (255 - yRatio) * ((p2 & 0xff00) >> 8)
    						+ (255 - xRatio) * yRatio * ((p3 & 0xff00) >> 8)
    						+ xRatio * yRatio * ((p4 & 0xff00) >> 8);
    				Rvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff0000) >> 16)
    						+ xRatio * (255 - yRatio) * ((p2 & 0xff0000) >> 16)
    						+ (255 - xRatio) * yRatio * ((p3 & 0xff0000) >> 16)
    						+ xRatio * yRatio * ((p4 & 0xff0000) >> 16);
    				m_bpOImage[outIdx] = (Bvalue & 0xff0000) >> 16 | (Gvalue & 0xff0000) >> 8 | Rvalue & 0xff0000 | 0xff000000;
                    
    				wrapx += xGrad;
    				cury += yGrad;
    				outIdx -= m_outputWidth;
                }
                // move from wrap-around region to normal image region
                curx = wrapx - fz_srcWidth; 
    		}
            
    		// Main run, which stops once cury reaches the top lattice y.
    		while (cury > bTopy) {
    			px = curx >> 16;
    			py = cury >> 16;
    			xRatio = (curx - (px << 16)) >> 8;
    			yRatio = (cury - (py << 16)) >> 8;
    			p1 = m_bpIImage[py * m_srcStride + px];
    			p2 = m_bpIImage[py * m_srcStride + px + 1];
    			p3 = m_bpIImage[(py + 1) * m_srcStride + px];
    			p4 = m_bpIImage[(py + 1) * m_srcStride + px + 1];
    			Bvalue = (255 - xRatio) * (255 - yRatio) * (p1 & 0xff)
    					+ xRatio * (255 - yRatio) * (p2 & 0xff)
    					+ (255 - xRatio) * yRatio * (p3 & 0xff)
    					+ xRatio * yRatio * (p4 & 0xff);
    			Gvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff00) >> 8)
    					+ xRatio * (255 - yRatio) * ((p2 & 0xff00) >> 8)
    					+ (255 - xRatio) * yRatio * ((p3 & 0xff00) >> 8)
    					+ xRatio * yRatio * ((p4 & 0xff00) >> 8);
    			Rvalue = (255 - xRatio) * (255 - yRatio) * ((p1 & 0xff0000) >> 16)
    					+ xRatio * (255 - yRatio) * ((p2 & 0xff0000) >> 16)
    					+ (255 - xRatio) * yRatio * ((p3 & 0xff0000) >> 16)
    					+ xRatio * yRatio * ((p4 & 0xff0000) >> 16);
    			m_bpOImage[outIdx] = (Bvalue & 0xff0000) >> 16 | (Gvalue & 0xff0000) >> 8 | Rvalue & 0xff0000 | 0xff000000;

                curx += xGrad;
                cury += yGrad;
                outIdx -= m_outputWidth;
            }
        }
    }

	/**
	 * Valid only after dezoInit. The old lattice is dropped, new rows are sized for wid columns,
	 * and m_vertFov and m_maxTilt follow the new aspect ratio.
	 */
	public int resize (int wid, int hgt) {
		if (m_outputWidth == 0 || m_outputHeight == 0 || m_f32TopRow == null || m_f32BottomRow == null || m_radius == 0 || m_srcWidth == 0) {
			// none required parameters initialised yet!
			return DEZO_NOT_INIT;
		}
    	
		if (wid == 0 || hgt == 0) {
			return DEZO_INVALIDPARAM;
		}
    	
  		cleanUp(); // flush off memory of old output sizes
  		initOutputSizeDependentVariables(wid, hgt);
    	
  		return DEZO_OK;
  	}

  	/**
  	 * Example: 640x480 at 120 degrees gives a focal length of 320/tan 60 ≈ 184.8 and a half-angle
  	 * of atan2(240, 184.8) ≈ 52.4, so about 104.8 degrees before clamping to the camera fov.
  	 */
  	public synchronized int deriveVertFov() {
  		if (m_outputHeight == 0 || m_outputWidth == 0 || m_currentFov <= 0.0) {
  			return DEZO_INVALIDPARAM;
  		}
  		// horiz is fixed in fov, the rest dependent on aspect ratio

  		m_vertFov = Math.atan2 ((m_outputHeight/2), (m_halfOutputWidth)/Math.tan( m_currentFov/2.0 * M_PI/180.0 ));
  		m_vertFov = m_vertFov * 2.0 * 180.0 / M_PI;	// 180 here converts into degree
  		if (m_vertFov > m_cameraFov) {
  			m_vertFov = m_cameraFov;
  		}

  		// 0 degree means looking right at the horizon
  		m_maxTilt = (m_cameraFov - m_vertFov)/2.0;

  		return DEZO_OK;
  	}

  	/**
  	 * Drops both lattice rows, after which the warp calls return DEZO_NOT_INIT until
  	 * initOutputSizeDependentVariables runs again.
  	 */
  	public synchronized void cleanUp() {
        if (m_f32TopRow != null) {
        	m_f32TopRow = null;
        }
    	
        if (m_f32BottomRow != null) {
        	m_f32BottomRow = null;
        }
    }

	/**
	 * outBuffer must hold m_outputWidth * m_outputHeight ints and is written row-major with row
	 * stride m_outputWidth. Yaw and tilt are in degrees, and geoZoom is the horizontal fov.
	 */
	public synchronized int dezoWarp (int[] outBuffer, int dubViewByteWidth, double geoYaw, double geoTilt, double geoZoom) {
	    if (m_outputWidth == 0 || m_outputHeight == 0 || m_f32TopRow == null || m_f32BottomRow == null) {
	    	return DEZO_NOT_INIT;
	    }
	  	
      double totalYawDegree = m_totalYawRadian * 180.0 / M_PI;
  		// direction value be looped back
      while (geoYaw < 0.0) {
          geoYaw += totalYawDegree;
      }
      while (geoYaw > totalYawDegree) {
          geoYaw -= totalYawDegree;
      }

  		// Zoom is held between 1 degree and m_horizFov, which dezoInit sets to 120.
  		if ( geoZoom > m_horizFov ) {
  			geoZoom = m_horizFov;
  		}
  		if ( geoZoom < 1) {
  			geoZoom = 1;
  		}
  		if (m_currentFov != geoZoom) {
  			// only recalculate when the zoom actually changed
  			m_currentFov = geoZoom;
  			deriveVertFov();
  		}
  	
  		if (geoTilt > m_maxTilt) {
  			geoTilt = m_maxTilt;
  		} else if (geoTilt < -m_maxTilt) {
  			geoTilt = -m_maxTilt;
  		}
  	
  		this.m_bpOImage = outBuffer;  

        // it's cheaper to truncate it to integer form
        m_f32CurPos = (int)((geoYaw/totalYawDegree* m_srcWidth) * 65536.0);
        // The top edge of the view lies half the vertical fov below the tilt angle and the bottom
        // edge half above it; smaller angles give smaller source y.
        projectRow ( (geoTilt - m_vertFov/2.0), m_f32TopRow);
        projectRow ( (geoTilt + m_vertFov/2.0), m_f32BottomRow);
    	
        if (m_antiAliasFlag) {
            render32_antiAlias ( m_f32CurPos, dubViewByteWidth);
        } else {
            render32 (m_f32CurPos, dubViewByteWidth);
        }
        
        return DEZO_OK;
    }

	/**
	 * Stores the new size, rederives the vertical fov for it and replaces both lattice rows; zero
	 * or oversized dimensions leave the old state and return DEZO_NOT_INIT.
	 */
	public int initOutputSizeDependentVariables (int outputWidth, int outputHeight) {
		if (outputWidth == 0 || outputHeight == 0) {
	  		// cannot init w or h with zero!
	  		return DEZO_NOT_INIT;
	  	}
	  	if (outputWidth > DEZO_RIDICULOUSLY_BIG || outputHeight > DEZO_RIDICULOUSLY_BIG) {
	  		return DEZO_NOT_INIT;
	  	}
    	
	  	this.m_halfOutputWidth = outputWidth/2;					// remember the half actual width
	  	this.m_outputWidth = outputWidth;
	  	m_outputHeight = outputHeight;
	  	
	  	deriveVertFov ();
	  	  	
	  	// free off previous memory if there is any
	  	if (m_f32TopRow != null) {
	  		m_f32TopRow = null; 
	  	}
	  	
	  	if (m_f32BottomRow != null) {
	  		m_f32BottomRow = null; 
	  	}
	  	
	  	// Two ints per column, holding the x and y of one lattice point.
	  	m_f32TopRow = new int[ m_outputWidth * 2 ];
	  	
	  	if (m_f32TopRow == null) {
	  		return DEZO_OUTOFMEMORY;
	  	}
	  	
	  	m_f32BottomRow = new int[ m_outputWidth * 2 ];
	  	
	  	if (m_f32BottomRow == null) {
	  		return DEZO_OUTOFMEMORY;
	  	}

	  	return DEZO_OK;
	}
	
	/**
	 * Nearest-neighbour version of the walk: each output pixel copies the source pixel at the
	 * integer parts of the 16.16 position.
	 */
	public void render32 (int curPos, int bp1Size) {
	  	int x;
	  	int fz_srcWidth = m_srcWidth;
	  	fz_srcWidth <<= 16;
	    int yGrad, xGrad;
	    int curx, cury;
	    
	  	int widthIn = bp1Size / m_bpp; // assume bp1Size is multiple of m_bpp, ie2, 3, or 4
	    
	    int bTopx, bTopy;
	    int bBottomx, bBottomy;
	    int outIdx;
	  	
	  	for (x=0; x < m_outputWidth; x++) {
	  		// catch for wrap
	  		bBottomx = m_f32BottomRow[x*2] + curPos;
	  		bBottomy = m_f32BottomRow[x*2+1];
	  		bTopx = m_f32TopRow[x*2] + curPos;
	  		bTopy = m_f32TopRow[x*2+1];
			
	  		// catch for yawing past zero
	  		while ( (bBottomx > fz_srcWidth) || (bTopx > fz_srcWidth) ) {
	  			bBottomx -= fz_srcWidth;
	  			bTopx -= fz_srcWidth;
	  		}
			
	  		xGrad = (bTopx - bBottomx) / m_outputHeight;
	  		yGrad = (bTopy - bBottomy) / m_outputHeight;
	  		
	  		cury = bBottomy + (bTopy - (bBottomy + yGrad * m_outputHeight));
	  		curx = bBottomx + (bTopx - (bBottomx + xGrad * m_outputHeight));
	  		// output column is filled from the bottom row upwards
	  		outIdx = x + (m_outputHeight - 1) * m_outputWidth;
			
	  		// catch for yawing past zero
			if (bTopx < 0)  {
				while (curx >= 0) {
					m_bpOImage[outIdx] = m_bpIImage[(cury >> 16) * m_srcStride + (curx >> 16)];
					curx += xGrad;
					cury += yGrad;
					outIdx -= m_outputWidth;
				}
				curx += fz_srcWidth;
			}
			
	  		// catch for yawing past 360
			if (curx < 0) {
				int wrapx = curx + fz_srcWidth;
				while (wrapx < fz_srcWidth - 1) {
					m_bpOImage[outIdx] = m_bpIImage[(cury >> 16) * m_srcStride + (wrapx >> 16)];
					wrapx += xGrad;
					cury += yGrad;
					outIdx -= m_outputWidth;
				}
				curx = wrapx - fz_srcWidth;  // now just before
			}
			
			while (cury > bTopy) {
				m_bpOImage[outIdx] = m_bpIImage[(cury >> 16) * m_srcStride + (curx >> 16)];
				curx += xGrad;
				cury += yGrad;
				outIdx -= m_outputWidth;
			}
		}
  	}
    	
	public int setFov (double geoZoom) {
	  	m_currentFov = geoZoom;
	  	deriveVertFov();
	  	
	  	return DEZO_OK;
	}

	/**
	 * Maps one horizontal line of the flat view plane, at vertical angle canY in degrees, onto the
	 * cylinder. Each column's angle around the axis becomes an arc length x = angle * radius, and
	 * its height is y = radius * cos(angle) * tan(canY) plus half the source height, both in
	 * 16.16.
	 */
	public void projectRow (double canY, int[] toWarpPts) {
		int x, outIdx;
		double tanY = Math.tan(canY * M_PI/180.0);
        int fixedHalfSrcHeight = (m_srcHeight << 16)/2;
        
      	double z = m_radius / Math.cos(m_vertFov/2.0 * M_PI/180.0) * Math.cos (canY * M_PI/180.0);
      	// Width of one output pixel on the flat plane, in the same units as m_radius.
      	double oppositeFlatWidth = (Math.tan( m_currentFov/2.0 * M_PI/180.0 ) * m_radius *2.0) / m_outputWidth;
        int widthMulti = (int) (m_radius * 65536.0);
        
        // right half of the row is computed first, the left half is mirrored from it
        outIdx = m_halfOutputWidth * 2;
        int halfCount;
        double flatX;
        // Example: width 4 computes columns 2 and 3 at one half and one and a half pixel widths;
        // width 5 computes columns 2, 3 and 4 starting from 0, which keeps the centre column at
        // angle zero.
        if ((m_outputWidth & 1) == 0) {
        	halfCount = m_halfOutputWidth;
        	flatX = oppositeFlatWidth / 2.0;
        } else {
        	halfCount = m_halfOutputWidth + 1;
        	flatX = 0.0;
        }
        for (x = 0; x < halfCount; x++) {
        	double angle = Math.atan2(flatX, z);
        	flatX += oppositeFlatWidth;
        	toWarpPts[outIdx++] = (int) (angle * widthMulti);
        	toWarpPts[outIdx++] = (int) (widthMulti * Math.cos(angle) * tanY) + fixedHalfSrcHeight;
        }
        
        // The left half mirrors the right: column i takes the negated x and the same y of column
        // width-1-i.
        int mirrorIdx = 0;
        int srcIdx = (m_outputWidth - 1) * 2;
        for (x = 0; x < m_halfOutputWidth; x++) {
        	toWarpPts[mirrorIdx++] = -toWarpPts[srcIdx];
        	toWarpPts[mirrorIdx++] = toWarpPts[srcIdx + 1];
        	srcIdx -= 2;
        }
    }

	/**
	 * Keeps the inBuffer reference rather than a copy, so later changes to that array show in the
	 * next render. Returns DEZO_INVALIDPARAM for a null buffer or for any size or yaw outside the
	 * checked ranges.
	 */
	public synchronized int dezoInit (int[] inBuffer, int srcWidth, int srcHeight, int srcStride, int outputWidth, int outputHeight, int bitsPerPixel, double totalYawDegree) {
		if (inBuffer == null) {
			return DEZO_INVALIDPARAM;
		}
		if (srcWidth <= DEZO_RIDICULOUSLY_BIG && srcHeight <= DEZO_RIDICULOUSLY_BIG && srcStride <= DEZO_RIDICULOUSLY_BIG
				&& outputWidth <= DEZO_RIDICULOUSLY_BIG && outputHeight <= DEZO_RIDICULOUSLY_BIG
				&& srcWidth > 0 && srcHeight > 0 && outputWidth > 0 && outputHeight > 0 && totalYawDegree > 0.0
				// 16.16 source positions reach the width plus a quarter turn's arc, and the height
				&& srcWidth * (1.0 + 90.0 / totalYawDegree) < 32768 && srcHeight < 32768) {
			if (totalYawDegree != DEZO_FULL_CYLINDER) {
				m_partialStitchFlag = true;
			}
			m_totalYawRadian = totalYawDegree * M_PI / 180.0;
			this.m_bpIImage = inBuffer;
			m_srcHeight = srcHeight - 1;
			m_srcWidth = srcWidth - 1;
			m_srcStride = srcStride;
			// Bytes per pixel, from bits per pixel.
			m_bpp = bitsPerPixel / 8;
			// Widest horizontal zoom that dezoWarp allows, and also the starting zoom.
			m_horizFov = 120.0;
			m_currentFov = m_horizFov;
			m_radius = m_srcWidth / m_totalYawRadian;
			m_cameraFov = 2.0 * Math.atan ( (m_srcHeight/2.0) / m_radius );
			m_cameraFov = m_cameraFov * 180.0 / M_PI;
			initOutputSizeDependentVariables(outputWidth, outputHeight);
			return DEZO_OK;
		}
		return DEZO_INVALIDPARAM;
	}

	/**
	 * For a partial panorama, returns in degrees the angle that half the current horizontal fov
	 * spans at a distance of radius/cos(vertFov/2)*cos(cameraFov/2); getMaxFov shrinks the fov
	 * until this fits within half the total yaw.
	 */
	public synchronized double GetStartingYaw () {
		if (m_maxTilt == -1.0) {
			return 3.0;
		}
		if (!m_partialStitchFlag) {
			return 0.0;
		}
		double z = m_radius / Math.cos(m_vertFov/2.0 * M_PI/180.0) * Math.cos(m_cameraFov/2.0 * M_PI/180.0);
		return Math.atan2(Math.tan(m_currentFov/2.0 * M_PI/180.0) * m_radius, z) * 180.0 / M_PI;
	}

	/**
	 * Computes the tilt limit for geoZoom the same way deriveVertFov does, and also sets
	 * m_cameraFov, m_vertFov and m_currentFov, so a following dezoWarp at the same zoom skips its
	 * recalculation. Returns 3.0 before init and 1.0 for zero zoom.
	 */
	public synchronized double getMaxTilt (double geoZoom) {
		if (m_outputWidth == 0 || m_outputHeight == 0 || m_f32TopRow == null || m_f32BottomRow == null || m_radius == 0 || m_srcWidth == 0) {
			return 3.0;
		}
		if (geoZoom == 0.0) {
			return 1.0;
		}
		m_cameraFov = 2.0 * Math.atan ( (m_srcHeight/2.0) / m_radius );
		m_cameraFov = m_cameraFov * 180.0 / M_PI;
		m_vertFov = Math.atan2 ((m_outputHeight/2), (m_halfOutputWidth)/Math.tan( geoZoom/2.0 * M_PI/180.0 )) * 2.0 * 180.0 / M_PI;
		if (m_vertFov > m_cameraFov) {
			m_vertFov = m_cameraFov;
		}
		m_maxTilt = (m_cameraFov - m_vertFov)/2.0;
		m_currentFov = geoZoom;
		return m_maxTilt;
	}
  }
