package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintHTML;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.BitSet;

/**
 FragmentAtomFuseStore stores all structures and substructures used
 in a phase of attaching atoms to a fragment.
*/
public class FragmentAtomFuseStore {

  /**
   Store the FragmentStore object that fragments are taken from.
   This is the structure storage of the program. It stores the original molecule
   from which the fragments were taken and other constant information.
  */
  public FragmentStore frags = null;

  /**
   Use this FuseCommandSequence object that (currently) defines the atoms in the
   fragment and other constant information.
  */
  public FuseCommandSequence seq = null;

  /**
   Use this WishList object.
  */
  public WishList wl = null;

  /**
   Contains the atoms of the fragment, calculated at startup.
  */
  public int[] fragmentAtomList = null;
  /** Stores correspondance of normal atom numbers to fragment atom numbers. */
  public int[] atomToFragmentA = null;

  /** stores coordArrayAtoms (atoms to fill finalized coordinates into) */
  public int[] finalCoordArrayAtoms = null;

  /**
   Calculate the M value of a wish.
  */
  public double getDistanceM(WishListItem w,int c,FragmentAtomFuseItem a) {
    // c selects the distance choice of the wish; the metric is the one stored for the target atom
    // in this conformer.
    return w.getDistanceM(c,frags.coords[a.confNo],null,frags.seq.mol
      ,frags.getMetric(a.confNo,w.getTargetAtom()),atomToFragmentA);
  }

  /**
   For a specified conformer, return the metric matrix referred to the base atom.
  */
  public double[] getFragmentMetric(FragmentAtomFuseItem aup) {
    return frags.getMetric(aup.confNo,fragmentAtomList[0]);
  }

  public double[] getAtomCoord(int a1,FragmentAtomFuseItem aup) {
    int afnum = atomToFragmentA[a1];	// fragment atom number
    // Returns null for an atom without a fragment number; otherwise the length equals the stored
    // dimension of that atom in this conformer.
    if (afnum<0) {
      // atom without constraint.
      return null;
    }
    else {
      int d = 0;
      d+= frags.dims[aup.confNo][a1];
      double[] r = new double[d];
      for (int i=0;i<frags.dims[aup.confNo][a1];i++)
        r[i] = frags.coords[aup.confNo].getV(a1,i);

      return r;
    }
  }

  /**
   Check if a FragmentAtomFuseItem is OK considering fusable atom position.
  */
  public int proximityCheck(FragmentAtomFuseItem aup,double[] acoord,double mres,WishList wl,BitSet msp,BitSet cp,BitSet mp,double[] mc,debugPrintout debug) {
    if (debug!=null) {
      debug.incLevel("Proximity check invoked");
      debug.printBC("Proximity check");
    }

    // mres is the metric square already fixed along dimensions outside the coordinates compared
    // here, and it is added to every measured value.
    if (acoord == null)
      acoord = aup.coord;

    // Only the first fragmentAtomList.length bits are cleared; indices in cp, mp, msp and mc are
    // fragment atom numbers.
    if (cp!=null) {
      for (int i=0;i<fragmentAtomList.length;i++)
        cp.clear(i);
    }

    if (mp!=null) {
      for (int i=0;i<fragmentAtomList.length;i++)
        mp.clear(i);
    }

    if (mc!=null) {
      if (mc.length<fragmentAtomList.length)
        System.err.println("CONSISTENCY: mc vector too sort.");

      for (int i=0;i<fragmentAtomList.length;i++)
        mc[i] = 0.0;
    }

    int ret = 0;	// bit0 (1): an unconstrained fragment atom is closer than Clean3D.OPT_CP_MINMET
    			// bit1 (2): the distance of a processed wish is not met
    			// bit2 (4): proximity is zero or negative: mpres<0.0001

    if (msp == null)
      msp = new BitSet(fragmentAtomList.length);
    else {
      for (int i=0;i<fragmentAtomList.length;i++)
        msp.clear(i);
    }

    if (debug!=null) {
      debug.printBC("Fill and check metrid set pattern");
    }

    // check metrid at all processed wishes.
    int pw = aup.getProcessedWishes();
    // The consistency messages in this loop only print; processing continues with the value.
    for (int i=0;i<pw;i++) {
      int wn = aup.getProcessedWish(i);
      
      if (wn<0) {
        System.err.println("CONSISTENCY: WN<0 in proximity check.");
      }

      WishListItem w = wl.getWish(wn);	// the wish with distance constraint.

      if (w == null)
        System.err.println("CONSISTENCY: w == null in proximity check.");

      int ta = w.getTargetAtom();
      if (ta<0 || ta>=atomToFragmentA.length) {
        System.err.println("CONSISTENCY: target atom out of range.");
      }

      int fan = atomToFragmentA[ta];

      if (fan<0) {
        System.err.println("CONSISTENCY: target atom is not in the fragment!");
      }

      // Target atoms of processed wishes are tested by exact distance and are excluded from the
      // proximity test below.
      msp.set(fan);			// target atom is set in the temporary metrid set pattern.

      double mreq = getDistanceM(w,aup.getChoice(i),aup);	// M for atom.

      // Metric square from the target atom to the new atom position, plus mres, compared with the
      // required value mreq.
      double mpres = V.dotUsingMetric(
        V.minus(
          getAtomCoord(ta,aup),
          acoord
        ),
        aup.base.getM()
      ) + mres;

      if (mc!=null)
        mc[fan] = mreq-mpres;

      // mc receives the signed shortfall mreq-mpres for a processed wish, and OPT_CP_MINMET-mpres
      // for an atom that is too close.
      if (Math.abs(mreq-mpres)>0.0001) {
        ret |= 2;
        if (mp!=null)
          mp.set(fan);
      }

      if (debug != null) {
        debug.Tstart();

        debug.Trow();
	  debug.TprintBC(3,"Processed wish:");

        debug.Trow();
	  debug.Tprint("");
	  debug.TprintBC("#");
	  debug.Tprint(""+i);

        debug.Trow();
	  debug.Tprint("");
	  debug.TprintBC("Target atom");
	  debug.Tprint(""+ta);

        debug.Trow();
	  debug.Tprint("");
	  debug.TprintBC("Fragment atom");
	  debug.Tprint(""+fan);

        debug.Trow();
	  debug.Tprint("");
	  debug.TprintBC("Mreq");
	  debug.Tprint(""+mreq);

        debug.Trow();
	  debug.Tprint("");
	  debug.TprintBC("Mpres");
	  debug.Tprint(""+mpres);

        debug.Tstop();

	  debug.println("");
      }
    }

    // check all remaining atoms except marked atoms.
    if (debug != null) {
      debug.printBC("Check proximity"); 
    }
    
    // Every fragment atom that is not a processed target must stay at least OPT_CP_MINMET away in
    // the metric.
    for (int i=0;i<fragmentAtomList.length;i++) {
      if (!msp.get(i)) {
        double mpres = V.dotUsingMetric(
          V.minus(
            getAtomCoord(fragmentAtomList[i],aup),
            acoord
          ),
          aup.base.getM()
        )+mres;

        if (mpres<Clean3D.OPT_CP_MINMET) {
          ret|=1;	// set bit0.

          if (mc!=null)
            mc[i] = Clean3D.OPT_CP_MINMET-mpres;


          if (cp != null)
            cp.set(i);

          // This test sits inside the bit0 branch, so bit2 is only set together with bit0.
          if (mpres<0.0001) {	// mpres is zero or negative
            ret|=4;		// set bit2.
          }
        } 
      } 
    }

    if (debug != null)
      debug.decLevel();

    return ret;
  } 

  /**
   Array of nodes (currently still working as one-item items).
  */
  public myList nodes  = null;

  /**
   Array of final items for final descriptors.
  */
  public myList finals = null;

  /**
   Start up a FragmentAtomFuseStore. The object can be reused for all fragments,
   so you have to supply it every time.

   @param	fstore	use this FragmentStore as a base.
   @param	seq	use this FuseCommandSequence as a base.
   @param	wishl	use this WishList object to supply wishes for current atom.
   @param	anum	use this atom number (in molecule).
   @param	fnum	use this fragment number.
   @param	varno	max number of variants for one item in this store.
  */
  public FragmentAtomFuseStore(FragmentStore fstore,FuseCommandSequence seq,WishList wishl,int anum,int fnum,int varno) {
    nodes = new myList(varno);
    finals = new myList(varno);

    frags = fstore;
    this.seq = seq;
    wl = wishl;
    atomNo = anum;
    fragNo = fnum;
    maxVariants = varno;
    // fragNo must be set before this call, which reads it.
    fragmentAtomList = seq.getAtomsForCommand(fragNo);
    atomToFragmentA = seq.getAtomsToFragAtomsTable(fragmentAtomList);

  	// The conformer count comes from the first fragment atom; an empty fragment leaves it 0, so
  	// initStore() adds no nodes.
  	if (fragmentAtomList.length > 0)
    	conformers = frags.confs[fragmentAtomList[0]];
 
  }

  /** The atom which will be attached by items of this FragmentAtomFuseStore. */
  public int atomNo;
  /** The number of the fragment in this.seq. */
  public int fragNo;
  /** How many conformers will go into the following command. */
  public int conformers = 0;
  /* How much final options we try. */
  public int maxVariants = 0;

  /**
   This reads fragment start conformers (now in all-one-structures).
   Values in the fragment atoms may be overwritten at first optimization
   so does not modify fragments coords.

   @param	Hin2	move H positions as stacked in coordinates of an sp2 atom.
   @param	Hin3	move H positions as stacked in coordinates of an sp3 atom.
  */
  public void initStore(boolean Hin2,boolean Hin3) {    
    // read fragment conformers.
    for (int i=0;i<conformers;i++) {
      FragmentAtomFuseItem li = new FragmentAtomFuseItem(i,wl.getSize());

      li.Hin2Hgroup = Hin2;
      li.Hin3Hgroup = Hin3;

      // add the created node item to node array.
      nodes.add(li);
      // storeID equals the index in nodes, which is the number that get() and finalizeAtom() take.
      li.storeID = nodes.size()-1;
    }
  }

  /**
   getFinalCoordArrayAtoms: the fragment atoms followed by the attached atom.
   The result is cached in finalCoordArrayAtoms.
  */ 
  public int[] getFinalCoordArrayAtoms() {  
    // Cached after the first call; later changes to fragmentAtomList or atomNo are not reflected.
    if (finalCoordArrayAtoms != null) return finalCoordArrayAtoms;
    
    int fragatoms = fragmentAtomList.length;
    int[] ret = new int[fragatoms+1];
    
    for (int i=0;i<fragatoms;i++)
      ret[i] = fragmentAtomList[i];
      
    // For example, fragment atoms {4,7,9} with atomNo 12 give {4,7,9,12}.
    ret[ret.length-1] = atomNo;
    
    finalCoordArrayAtoms = ret;
    
    return ret;
  }


  /**
   Fill atom coordinate information for one final to a myMolecule object.
  */ 
  public void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem a,int c,myMolecule m) {
    int[] ap = getFinalCoordArrayAtoms();
    
    for (int i=0;i<ap.length;i++) {
      int an = atomToFragmentA[ap[i]];
      
      double[] co = null;
      
      // The new atom is not in the fragment, so its table entry is negative and it takes the final
      // atom coordinates.
      if (an<0)
        co  = getFinalAtomCoord(a,c);
      else
        co = getFinalFragmentCoord(a,c,an);

      // Only the first three coordinates are copied and missing ones become 0. For example,
      // (1.2,-0.5) gives (1.2,-0.5,0.0).
      for (int j=0;j<3 && j<co.length;j++)
        m.coord[i][j] = co[j];

      for (int j=co.length;j<3;j++)
        m.coord[i][j] = 0.0;
    }
  }


  /**
   Get final coords for a final descriptor copied to a 2d array.
   It is easier for working with conformer datas.

   @see getFinalCoordArray3D()
  */ 
  public double[][] getFinalCoordArray(FragmentAtomFinalItem a,int c) {
    // grap conformer coords
    int fragatoms = fragmentAtomList.length;
    int dims = getFinalAtomDim(a);
    
    // Rows follow the order of getFinalCoordArrayAtoms(), with the new atom last.
    double[][] ret = new double[fragatoms+1][dims];
    
    for (int i=0;i<fragatoms;i++)
      V.copyV(ret[i],getFinalFragmentCoord(a,c,i));

    V.copyV(ret[ret.length-1],getFinalAtomCoord(a,c));
    
    return ret;
  }

  /**
   Same as getFinalCoordArray, but for 3D coordinates.
   
   The atoms are in the order of getFinalCoordArrayAtoms().
  */ 
  public double[][] getFinalCoordArray3D(FragmentAtomFinalItem a,int c) {
    // grap conformer coords
    int fragatoms = fragmentAtomList.length;
    int dims = 3;
    
    double[][] ret = new double[fragatoms+1][3];
    
    for (int i=0;i<fragatoms;i++)
      V.copyV(ret[i],getFinalFragmentCoord(a,c,i));

    double[] v = getFinalAtomCoord(a,c);

    if (v.length != 3)
      System.err.println("Non3D structure");

    V.copyV(ret[ret.length-1],v);
    
    return ret;
  }

  /**
   Get the metrid sum of all atom pairs of one conformer of a final descriptor.
   This is a pseudo energy and can be used to find a conformer that doesn't
   contain overlapping atoms.
  */
  public double getFinalMetridSum(FragmentAtomFinalItem a,int c) {
    // The metric of the new atom is applied to every pair. Four atoms give 6 pairs.
    double[] M = getFinalMetric(a);
    double[][] ca = getFinalCoordArray(a,c);

    double sum = 0.0;

    for (int a1=0;a1<ca.length;a1++) {
      for (int a2=a1+1;a2<ca.length;a2++) {
        double m = V.dotUsingMetric(
          V.minus(ca[a1],ca[a2]),M);

        sum+=m;
      }
    }

    return sum;
  }

  /**
   Get number of nodes in finals array.
  */
  public int getFinalSize() {
    return finals.size();
  }

  /**
   Get number of items in this FuseItem list.
  */
  public int getSize() {
    return nodes.size();
  }

  /**
   Get final by number.
  */
  public FragmentAtomFinalItem getFinal(int i) {
    return (FragmentAtomFinalItem)finals.get(i);
  }

  /**
   Get the last final.
  */
  public FragmentAtomFinalItem getLastFinal() {
    return getFinal(getFinalSize()-1);
  }

  /**
   getFuseSystemRealDim
   - returns the real dimension of the whole system,
   more exactly max. index+1 of the non-zero fragment coordinates and atom coordinates.
  */
  public int getFuseSystemRealDim(FragmentAtomFuseItem aup) {

    int maxd = -1;

    // i = -1 handles the new atom before the fragment atoms.
    for (int i=-1;i<fragmentAtomList.length;i++) {
      double[] c = null;

      if (i==-1) {
        // check new atom alone
        c = aup.getCoordinates();
      }
      else {
        // this one is check through conformer array
        c = frags.getCoordinate(aup.confNo,fragmentAtomList[i]);
      }

      int d = 0;

      // Keeps the highest index of a non-zero component. For example, (1,0,2,0) gives 2, which
      // becomes dimension 3; an all-zero vector counts as dimension 1.
      for (int j=0;j<c.length;j++)
        if (c[j]!=0.0) {
          d=j;
	  }

      if (d > maxd)
        maxd = d;
    }

    return maxd+1;
  }
     
  /**
   Get final c for a final descriptor.
   a.state: 1 initial, 2 rigid body, 3 flexible, 4 ambiguous (mirrored at c==1), 5 optimized.
  */ 
  public double[] getFinalAtomCoord(FragmentAtomFinalItem a,int c) {
    FragmentAtomFuseItem aup = get(a.no);

    // Any other state returns null.
    switch (a.state) {
      case 1:
        return aup.getCoordinates();


      // State 2 moves only the new atom: the row c of orthoC is combined over orthoBase and added
      // to its coordinates.
      case 2: {
      	return V.plus(
      	  aup.getCoordinates(),
      	  a.orthoBase.linearCombine(a.orthoC.getV(c))
      	);
      }
      

      case 3:

      // State 3 and state 4 append extra dimensions after the first aup.dim coordinates. In state
      // 4, choice 1 negates only the extra part, which gives the mirror image across the base
      // space. For example, with dim 3 and extraAtomC={0.8}, c=0 gives (x,y,z,0.8) and c=1 gives
      // (x,y,z,-0.8).
      case 4: {

        double[] ret = new double[aup.dim+a.extrac.getD()];
        
        {
          double[] ac = aup.getCoordinates();
          
          for (int i=0;i<aup.dim;i++)
            ret[i] = ac[i];
     	
        }

        for (int i=0;i<a.extrac.getD();i++)
          ret[aup.dim+i] = 
            ((a.state==4 && c==1) ? -1 : 1)
            *a.extraAtomC[i];

        return ret;
      }

      case 5:

        // In state 5 the last row of optimizedC belongs to the new atom, which matches the order
        // of getFinalCoordArrayAtoms().
        return a.optimizedC[a.optimizedC.length-1];

      default: 
    }

    return null;
  }

  /**
   Get actual dimension of the atom.
  */
  public int getFinalAtomDim(FragmentAtomFinalItem a) {
    FragmentAtomFuseItem aup = get(a.no);

    // Returns -1 for an unknown state.
    switch (a.state) {
      case 1:
      case 2:

        return aup.dim;

      case 3:
      case 4:

        return aup.dim + a.extrac.getD();


      case 5:

        return a.optimizedM.length;

      default: 
    }

    return -1;
  }

  /**
   Get final c for a final descriptor.
   
   @param n	number of the atom in the FragmentAtomList list.
   @param c	number of the selection in this FragmentAtomFinalItem.
  */ 
  public double[] getFinalFragmentCoord(FragmentAtomFinalItem a,int c,int n) {
    FragmentAtomFuseItem aup = get(a.no);

    switch (a.state) {
      case 1:
      case 2: {
        // In states 1 and 2 the fragment keeps its stored conformer coordinates.
        return frags.getCoordinate(aup.confNo,fragmentAtomList[n]);
      }

      case 3:
      case 4: {
        // Only the first aup.dim stored coordinates are kept, ahead of the extra dimensions.
        double[] ret = new double[aup.dim+a.extrac.getD()];
          
        {
          double[] fc = frags.coords[aup.confNo].getV(fragmentAtomList[n]);
          
          for (int i=0;i<aup.dim;i++)
            ret[i] = fc[i];	
        }

        // Row n of extrac holds the extra coordinates of fragment atom n. They are mirrored
        // together with the new atom, so the whole structure reflects at once.
        for (int i=0;i<a.extrac.getD();i++)
          ret[aup.dim+i] = 
            ((a.state==4 && c==1) ? -1 : 1)
            *a.extrac.getV(n,i);

        return ret;
      }

      case 5: {
        return a.optimizedC[n];
      }

      default: 
    }

    return null;     
  }

  /**
   Get final c for fragment c for a final descriptor,
   taking the fragment coordinates from s.
   
   @param n	number of the atom in the FragmentAtomList list.
   @param c	number of the selection in this FragmentAtomFinalItem.
  */ 
  public double[] getFinalFragmentCoord(FragmentAtomFinalItem a,int c,int n,multiDim s) {
    // Same as the overload above, but s is indexed by fragment position n rather than by atom
    // number, and states 1 and 2 return a copy truncated to aup.dim.
    FragmentAtomFuseItem aup = get(a.no);

    switch (a.state) {
      case 1:
      case 2: {
        double[] ret = new double[aup.dim];
          
        {
          double[] fc = s.getV(n);
          
          for (int i=0;i<aup.dim;i++)
            ret[i] = fc[i];
        }

        return ret;

      }

      case 3:
      case 4: {
        double[] ret = new double[aup.dim+a.extrac.getD()];
          
        {
          double[] fc = s.getV(n);
          
          for (int i=0;i<aup.dim;i++)
            ret[i] = fc[i];
    	
        }

        for (int i=0;i<a.extrac.getD();i++)
          ret[aup.dim+i] = 
            ((a.state==4 && c==1) ? -1 : 1)
            *a.extrac.getV(n,i);

        return ret;
      }

      case 5: {
        return a.optimizedC[n];
      }

      default: 
    }

    return null;
  }

  /**
   Get final metric field for the template new atom.
   Fragment atoms may have different metric later.
  */
  public double[] getFinalMetric(FragmentAtomFinalItem a) {
    FragmentAtomFuseItem aup = get(a.no);

    switch (a.state) {
      case 1:
      case 2:

        return aup.base.getM();

      case 3:
      case 4: {
        // The base metric is followed by one metric value per extra dimension. The single result
        // applies to every atom of the final.
        double[] ret = new double[aup.dim+a.extrac.getD()];
        
        {
          double[] mv = aup.base.getM();
          
          for (int i=0;i<aup.dim;i++)
            ret[i] = mv[i];
     	
        }

        for (int i=0;i<a.extrac.getD();i++)
          ret[aup.dim+i] = a.extrac.getM(i);

        return ret;
      }


      case 5:

        return a.optimizedM;

      default: 
    }

    return null;    

  }

  /**
   get array[] operator
  */
  public FragmentAtomFuseItem get(int i) {
    return (FragmentAtomFuseItem)nodes.get(i);
  }

  /**
   Generate linear placement of n atoms on a line.
  */  
  public static void mPlace1D(double mres, int n, double[] mcorr, multiDim newc, double[] acoord) {
    newc.n = n;
    newc.d = 1;
    
    if (mres > 0.0)
      // this c place is on the positive part of the line
      newc.putM(0,1.0);
    else
      // this c place is on the negative line
      newc.putM(0,-1.0);
    
    // n atoms at alpha and the new atom at beta keep the centroid at zero
    double alpha = -1.0/(n+1)*Math.sqrt(Math.abs(mres));

    // Java evaluates the line above as -(1/(n+1))*sqrt(|mres|). For example, mres=4 and n=3 give
    // alpha=-0.5 and beta=1.5. The centroid is 3*(-0.5)+1.5=0. The gap beta-alpha=2 squares to
    // |mres|, and the sign of the metric restores the sign of mres.
    double beta = Math.sqrt(Math.abs(mres)) + alpha;

    acoord[0] = beta;

    for (int i=0;i<n;i++)
      newc.putV(i,0,alpha);

  }

  /**
   Generate placement of n atoms in a plane with metric (1,-1).
   The new atom gets coordinates (p+q,p-q), the other atoms get
   (-x,x) from their metric corrections in mcorr.
  */  
  public static void mPlace2D(double mres, int n, double[] mcorr, multiDim newc, double[] acoord) {
    
    newc.n = n;
    newc.d = 2;
    
    newc.putM(0,1.0);
    newc.putM(1,-1.0);
    
    // Metric (1,-1): a vector (u,v) has metric square u*u-v*v. The new atom (alpha+q,alpha-q) gets
    // 4*alpha*q, and each other atom (-x,x) gets 0. Between two other atoms the result is also 0.
    // Between the new atom and atom i it is 4*alpha*(q+x) = mres+mcorr[i].
    if (Math.abs(mres) < 0.0001) {
      double alpha=0.0;

      for (int i=0;i<n;i++) {
        double d= mcorr[i];
        alpha+= d*d;
      }

      // With mres near zero, alpha only sets the scale. For example, mres=0 and mcorr={4} give
      // alpha=1, q=0, new atom (1,1), other atom (-1,1), difference (2,0) and metric 4 = mcorr[0].
      // All mcorr zero gives alpha=0.
      alpha = Math.sqrt(Math.sqrt(alpha)) / 2.0;

      double q = mres/(4.0*alpha);

      // These are really p=p+q and q=p-q.
      acoord[0] = alpha+q;
      acoord[1] = alpha-q;

      for (int i=0;i<n;i++) { 
        double x = mcorr[i]/(4.0*alpha);
        newc.putV(i,0,-x); newc.putV(i,1,x);
      }
    }
    else {
      double q = 0.0;

      for (int i=0;i<n;i++) {
        double d= mcorr[i]-mres;
        q+= d*d;
      }
  
      // Here q is scaled from the deviations mcorr[i]-mres, and alpha is then chosen so that
      // 4*alpha*q still equals mres.
      q /= 16.0;

      q = Math.sqrt(Math.sqrt(q));

      // mres = 4*q*alpha
      double alpha = mres/(4.0*q);

      // These are really p=p+q and q=p-q.
      acoord[0] = alpha+q;
      acoord[1] = alpha-q;

      for (int i=0;i<n;i++) { 
        double x = mcorr[i]/(4.0*alpha);
        newc.putV(i,0,-x); newc.putV(i,1,x);
      }    
    }
  }

  public void writeFusingConformer(String fname,FragmentAtomFuseItem aup,double[] modC,int[] modCI) {
    int ret = -1;
    PrintStream ps = null;

    try {
      Molecule m = new Molecule();
      seq.mol.getOriginalMolCopy().clonecopy(m);

      // Runs backwards because removing an edge shifts the indices of later bonds. Only bonds
      // among fragment atoms and the new atom stay.
      for (int i=m.getBondCount()-1;i>=0;i--) {
        int ba1 = m.indexOf(m.getBond(i).getAtom1());
        int ba2 = m.indexOf(m.getBond(i).getAtom2());

        if ((ba1 != atomNo && atomToFragmentA[ba1] == -1)
          || (ba2 != atomNo && atomToFragmentA[ba2] == -1)) {
          m.removeEdge(m.getBond(i));
        }
      }

      // Opened in append mode, so repeated calls add records to the same file.
      ps = new PrintStream(new FileOutputStream(fname,true));

      /* this sets unknown atom coordinates to the location of the first fragment atom */
      double[] ffn = frags.getCoordinate(aup.confNo,fragmentAtomList[0]);
      // Atoms not in the fragment are stacked on the first fragment atom.
      double xUnknown = ffn[0];
      double yUnknown = ffn.length > 1?ffn[1]:0.0;
      double zUnknown = ffn.length > 2?ffn[2]:0.0;

      for (int i=0;i<seq.mol.a;i++) {
        MolAtom a = m.getAtom(i);

        if (i != atomNo && atomToFragmentA[i] == -1) {
          a.setX(xUnknown);
          a.setY(yUnknown);
          a.setZ(zUnknown);
        }
        else {
          double[] ac = null;

          // modCI[i] is the offset of the x, y and z values of atom i in modC; -1 takes the stored
          // coordinates.
          if (modCI != null
            && modCI[i] != -1
           ) {
            // the coordinates of this atom are taken from modC.

            ac = new double[3];
            ac[0] = modC[modCI[i]];
            ac[1] = modC[modCI[i]+1];
            ac[2] = modC[modCI[i]+2];
          } 
          else {
	    ac = i == atomNo ? aup.getCoordinates() : frags.getCoordinate(aup.confNo,i);
          }
            
          a.setX(ac[0]);
          // Only the first three coordinates are written, and missing ones become 0.
          a.setY(ac.length>1?ac[1]:0.0);
          a.setZ(ac.length>2?ac[2]:0.0);
        }
      }
        
      m.setDim(3);
      ps.print(m.toFormat("mol"));
      
    }
    catch (Exception e) {
      System.err.println("Exception in debug code");
      e.printStackTrace();
    }
    finally {
      if (ps != null)
        ps.close();
    }
  }  

  public void writeFusingConformerApplet(debugPrintout debug,FragmentAtomFuseItem aup,String prefix,String sel,String msg,double[] modC,int[] modCI,CleanDebug.MolAppletRecorder rec) {
    int confCount = 1;
    int rows = 1;
    int vrows = 1;
    int cols = 1;

    if (prefix == null)
      prefix = CleanDebug.getNewStringID();

    debug.print("<script type=\"text/javascript\">\n");

    debug.print("<!--\n");
    debug.print("function NewWindow_"+prefix+"( ){\n");
    debug.print("    MyExample=window.open(\"../popup/"+prefix+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(300*cols+50)+",height="+(300*vrows+120)+"\");\n");
    debug.print("}\n");
    debug.print("// -->\n");  
    debug.print("</script>\n");

    debug.print("<FORM>");
    debug.print("<input type=\"button\" value=\"Show fusing atom\" OnClick=\"NewWindow_"+prefix+"()\")\">");
    debug.print("</FORM>");

    // The page and the mol file are written under DEBUG/popup and DEBUG/struc, matching the
    // relative ../popup and ../struc links.
    debugPrintHTML ap = new debugPrintHTML("DEBUG/popup/"+prefix+".html");
    ap.print("<CENTER>"+msg+"</CENTER><BR>");
    ap.print("<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
    ap.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
    ap.print("<param NAME=\"border\" VALUE=\"1\">\n");
    ap.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
    ap.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
    ap.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
    ap.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
    ap.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
    ap.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
    ap.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
    ap.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

    String fname = prefix+"_conf.mol";
    writeFusingConformer("DEBUG/struc/"+fname,aup,modC,modCI);  
    
    String desc = "D: "+aup.dim+" Mres="+aup.d2res+" Ready: "+aup.getReady();

    if (rec != null)
      rec.add(fname,sel,desc);

    ap.print("<param NAME=\"cell0\" VALUE=\"|../struc/"+fname+"|"+desc+"\">\n");

    if (sel != null)
      ap.print("<param NAME=\"selection0\" VALUE=\""+sel+"\">\n");
	
    ap.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
    ap.print("</applet></CENTER>\n");
    ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
    ap.close();
    
    
  }

  public int writeConformer(String fname,FragmentAtomFinalItem fin,int cno) {
    int ret = -1;
    PrintStream ps = null;

    try {
      Molecule m = new Molecule();
      Molecule om = seq.mol.getOriginalMolCopy();
      om.clonecopy(m);

      for (int i=m.getBondCount()-1;i>=0;i--) {
        int ba1 = m.indexOf(m.getBond(i).getAtom1());
        int ba2 = m.indexOf(m.getBond(i).getAtom2());

        if ((ba1 != atomNo && atomToFragmentA[ba1] == -1)
          || (ba2 != atomNo && atomToFragmentA[ba2] == -1)) {
          m.removeEdge(m.getBond(i));
        }
      }

      ps = new PrintStream(new FileOutputStream(fname,true));

      double[] ffn = getFinalFragmentCoord(fin,cno,0);
      double xUnknown = ffn[0];
      double yUnknown = ffn.length > 1?ffn[1]:0.0;
      double zUnknown = ffn.length > 2?ffn[2]:0.0;

      for (int i=0;i<seq.mol.a;i++) {
        MolAtom a = m.getAtom(i);

        if (i != atomNo && atomToFragmentA[i] == -1) {
          a.setX(xUnknown);
          a.setY(yUnknown);
          a.setZ(zUnknown);
        }
        else {
          // atomToFragmentA converts the atom number into the fragment position that
          // getFinalFragmentCoord expects.
          double[] ac = i == atomNo ? getFinalAtomCoord(fin,cno) : getFinalFragmentCoord(fin,cno,atomToFragmentA[i]);
            
          a.setX(ac[0]);
          a.setY(ac.length>1?ac[1]:0.0);
          a.setZ(ac.length>2?ac[2]:0.0);
        }
      }

      m.setDim(3);

      ps.print(m.toFormat("mol"));
      // Returns the dimension of the final, or -1 if writing failed.
      ret = getFinalAtomDim(fin);
    }
    catch (Exception e) {
      System.err.println("Exception when writing conformer: "+e.getMessage());
      e.printStackTrace();
    }  
    finally {
      if (ps != null)
        ps.close();
    }

    return ret;
  }

  /**
   Get conformer number of the target of a final.
  */
  public int getTargetConfNo(FragmentAtomFinalItem fin) {
    return get(fin.no).confNo;
  }

  public void writeFinalConformersApplet(debugPrintout debug,String sel,String msg) {
    writeFinalConformersApplet(debug,null,sel,msg);
  }

  public void writeFinalConformersApplet(debugPrintout debug,String prefix,String sel,String msg) {
    int confCount = 0;
    
    for (int i=0;i<getFinalSize();i++)
      confCount+=getFinal(i).getSelections();

    // The debug and prefix arguments are replaced: output goes to CleanArgs.getDebug() under a
    // fresh prefix.
    debug = CleanArgs.getDebug();

    if (debug == null)
      return;
    
    String[] mfnames = new String[confCount];
    String[] desc = new String[confCount];
    String[] sels = new String[confCount];

    prefix = CleanDebug.getNewStringID();

    int i=0;
    for (int f=0;f<getFinalSize();f++) {
      FragmentAtomFinalItem fin = getFinal(f);
      
      for (int c=0;c<fin.getSelections();c++) {
        // fill name and description
        mfnames[i] = prefix+"_conf"+i+".mol";
        // File index i runs across all finals and selections, which is why confCount sums the
        // selections first.
        int d = writeConformer("DEBUG/struc/"+mfnames[i],fin,c);

        desc[i] = "Fin#: "+f+" c: "+c+" D="+d+" targ.conf.: "+getTargetConfNo(fin);
        sels[i] = sel;

        i++;
      }
    }

    Printouts.placeApplet(mfnames,msg,desc,sels,confCount,"Show fragments",debug);    
  }

  /**
   Finish an item that ends up with ready FragmentAtomFinalItem level.
  */
  public FragmentAtomFinalItem finalizeAtom(int n) {
    get(n).setReady(true);
    
    // The final records node index n and is appended, so it becomes getLastFinal().
    FragmentAtomFinalItem ret = new FragmentAtomFinalItem(n);
    finals.add(ret);
    return ret;
  }

  /**
   Finish an item that ends up with ready FragmentAtomFinalItem level.
  */
  public FragmentAtomFinalItem finalizeAtom(int n,multiDim extrac,double[] extraac,boolean plusminus) {
    get(n).setReady(true);

    FragmentAtomFinalItem ret = new FragmentAtomFinalItem(n,extrac,extraac,plusminus);
    finals.add(ret);
    return ret;
  }

  /**
   Finish an item that ends up with ready FragmentAtomFinalItem level,
   using an orthogonal base and its coordinates.
  */
  public FragmentAtomFinalItem finalizeAtom(int n,multiDim orthoB,multiDim v) {
    get(n).setReady(true);
    
    FragmentAtomFinalItem ret = new FragmentAtomFinalItem(n,orthoB,v);
    finals.add(ret);
    return ret;
  }

  /**
   Write the selected finals back into the fragment store as new conformers.
  */
  public void mergeFinalAtoms(int nc,int[] selA,int[] selC,double[] denergy,debugPrintout debug) {
    if (debug!=null) {
      debug.incLevel("Merging finals");

      debug.Tstart();
        debug.Trow();
          debug.TprintBC(1+nc,"Parameters:");
        debug.Trow();
          debug.TprintB("New conformer count:");
          debug.Tprint(nc,""+nc);
        debug.Trow();
          debug.TprintB("Conformer:");
          for (int i=0;i<nc;i++)
            debug.TprintBC(""+i);
        debug.Trow();
          debug.TprintB("Finalized atom:");
          for (int i=0;i<nc;i++)
            debug.Tprint(""+selA[i]);
        debug.Trow();
          debug.TprintB("Choice:");
          for (int i=0;i<nc;i++)
            debug.Tprint(""+selC[i]);
        debug.Trow();
          debug.TprintB("Denergy:");
          for (int i=0;i<nc;i++)
            debug.Tprint(""+(denergy == null ? "N/A" : debugPrintout.formatNumber(denergy[i])));
      debug.Tstop();
    }

    // Only as many conformers as all three inputs can supply are written; frags.coords must
    // already hold at least that many slots.
    int newConfN = Math.min(selA.length,Math.min(selC.length,nc));

    if (denergy!=null) {
      // The energy table is replaced as a whole, so it is indexed like the new conformers.
      frags.denergy = new double[newConfN];
      for (int i=0;i<newConfN;i++)
        frags.denergy[i] = denergy[i];
    }

    // The old conformer count comes from the first fragment atom, so the fragment must not be
    // empty.
    int oldConfN = frags.confs[fragmentAtomList[0]];

    // store old base atom data
    multiDim[] tmp = new multiDim[oldConfN];
    int[] cfdims = new int[oldConfN];	// consistency state dimension field

    // Snapshot every old conformer first: the loop below overwrites frags.coords[ano] in place,
    // and a later final may still target an old conformer whose slot is already overwritten. For
    // example, final 1 may target old conformer 0 after new conformer 0 has been written.
    for (int i=0;i<tmp.length;i++) {
      cfdims[i] = frags.dims[i][fragmentAtomList[0]];

      tmp[i] = new multiDim(fragmentAtomList.length,frags.dims[i][fragmentAtomList[0]]);
      for (int n=0;n<fragmentAtomList.length;n++) {
        tmp[i].putV(n,frags.getCoordinate(i,fragmentAtomList[n]));
        if (cfdims[i] != frags.dims[i][fragmentAtomList[n]])
          System.err.println("CONSISTENCY: merge dimensionality incosistence");
      }
    }

    for (int ano=0;ano<newConfN;ano++) {
      if (debug!=null) {
        debug.printHR();
        debug.println("Place new conformer # "+ano);
      }

      FragmentAtomFinalItem fin = getFinal(selA[ano]);
      FragmentAtomFuseItem aup = get(fin.no);
      int tc = aup.confNo;
      // Read fragment coordinates from the snapshot, never from frags.coords, which this loop is
      // rewriting.
      multiDim c = tmp[tc];
      multiDim m = frags.coords[ano];
      int cfdim = cfdims[tc];
      int nfdim = getFinalAtomDim(fin);

      if (debug!=null) {
        debug.println("Old target dimensionality "+cfdim);
        debug.println("New dimensionality "+nfdim);
        debug.println("Atom under place "+atomNo);
      }

      // New conformer ano becomes final selA[ano] under choice selC[ano]. The attached atom and
      // every fragment atom get the same dimension nfdim and the same metric newM.
      m.putV(atomNo,getFinalAtomCoord(fin,selC[ano]));
      frags.dims[ano][atomNo] = nfdim;
      frags.confs[atomNo] = newConfN;
      
      double[] newM = getFinalMetric(fin);

      if (debug!=null) {
        debug.println("Final metric:");
        debug.printVector(newM);
      }

      for (int i=0;i<nfdim;i++)
        frags.setMetric(ano,atomNo,i,newM[i]);

      // place fragment atoms
      for (int a=0;a<fragmentAtomList.length;a++) {
        // s is indexed by fragment position a, which matches how tmp was filled.
        double[] coord = getFinalFragmentCoord(fin,selC[ano],a,c);
        
        for (int d=0;d<nfdim;d++) {
          m.putV(fragmentAtomList[a],d,coord[d]);
          frags.setMetric(ano,fragmentAtomList[a],d,newM[d]);
        }
        
        frags.dims[ano][fragmentAtomList[a]] = nfdim;
        frags.confs[fragmentAtomList[a]] = newConfN;
      }
    }

    if (debug!=null) {
      debug.decLevel();
    }

  } 

  /**
   A single final descriptor with the filter data fields that are used in
   several filtering steps.
  */
  public static class FinalDescriptor implements Serializable {
    /** Number of the final in the final descriptor list. */
    public int fn = -1; 
    
    /** Number of the selection in the final descriptor. */
    public int fs = -1; 

    /** Energy of the conformer. */
    public double denergy = 0.0;

    /** This structure fit the stereochemistry criteria. */
    public boolean stereook = false;

    /** This structure fit the proximity criteria. */
    public boolean proximityOK = false;

    /** Finally, this is the position in the list. */
    public int listpos = -1;

    /** Number of steps in optimization (if available) */
    public int optSteps = -1;

    /** Constructor from a final descr./choice. */
    public FinalDescriptor(int n,int s,int os) {
      fn = n;
      fs = s;
      optSteps = os;
    }
    
    /**
     Prints the header rows of the FinalDescriptor table into the current position of
     a currently started debugPrintout.
    */
    public static void printoutHeaderRow(debugPrintout debug) {
      debug.Trow();
      debug.TprintBC("Final descriptors");
      debug.Trow();
        debug.TprintBC("#");
        debug.TprintBC("Final no");
        debug.TprintBC("Final sel");
        debug.TprintBC("Energy");
        debug.TprintBC("Stereo OK");
        debug.TprintBC("prox OK");
        debug.TprintBC("Opt steps");
        debug.TprintBC("List pos.");
    }


    /**
     Prints a row in the FinalDescriptor table into the current position of
     a currently started debugPrintout.
    */
    public void printoutRow(int i,debugPrintout debug) {
      debug.Trow();
        debug.TprintBC(""+i);
        debug.TprintC(""+fn);
        debug.TprintC(""+fs);
        debug.TprintC(debugPrintout.formatNumber(denergy));
        debug.TprintC(""+stereook);
        debug.TprintC(""+proximityOK);
        debug.TprintC(""+optSteps);
        debug.TprintC(""+listpos);
    }
  } 

  /**
   This contains a FinalDescriptor array.
  */
  public static class FinalDescriptorArray {
    /** Store the array. */
    public FinalDescriptor[] fda = null;

    /* -1 means no valid data. */
    public int valids = -1;

    /** Create an FDA from arrays. */
    public FinalDescriptorArray(int n,int[] selA,int[] selC,int[] opts) {
      fda = new FinalDescriptor[n];

      // A null opts array gives optSteps -1; selA and selC need at least n entries.
      for (int i=0;i<n;i++)
        fda[i] = new FinalDescriptor(selA[i],selC[i],opts==null?-1:opts[i]);

      valids = n;
    }

    /**
     Create FinalDescriptor list from all-possible final conformers.
     Conformers where the new atom coincides with a fragment atom are dropped.
    */
    public FinalDescriptorArray(FragmentAtomFuseStore store) {
      int finalSelectionSum = 0;

      for (int i=0;i<store.getFinalSize();i++)
        finalSelectionSum += store.getFinal(i).getSelections();

      int n = 0;

      fda = new FinalDescriptor[finalSelectionSum];

      // Descriptors run final by final, selection by selection.
      for (int i=0;i<store.getFinalSize();i++)
        for (int j=0;j<store.getFinal(i).getSelections();j++)
          fda[n++] = new FinalDescriptor(i,j,-1);

      valids = n;

      // check overlapping of (now cartesian) coordinates.
      debugPrintout debug = CleanArgs.getDebug();
      if (debug != null)
        debug.println("Check for overlapped atoms");

      // Checks the first three coordinates only: a Manhattan distance below 0.001 between the new
      // atom (last row) and any fragment atom counts as a collision.
      for (int i=0;i<valids;i++) {
        double[][] c = store.getFinalCoordArray(store.getFinal(fda[i].fn),fda[i].fs);
        boolean collision = false;

        for (int j=0;j<c.length-1;j++) {
          double d = Math.abs(c[j][0]-c[c.length-1][0])
            +Math.abs(c[j][1]-c[c.length-1][1])
            +Math.abs(c[j][2]-c[c.length-1][2]);

          if (d<0.001) {
            if (debug != null)
              debug.println("Valid "+i+" has collision");

            collision = true;
            break;
          }
        }

        // Removal shifts the tail down. For example, with valids 5 and a collision at i=2, the old
        // entry 3 moves to slot 2 and is checked next.
        if (collision) {
          FinalDescriptor[] fdanew = new FinalDescriptor[valids-1];

          for (int j=0,k=0;j<fdanew.length;j++) {
            if (k==i)
              k++;
  
            fdanew[j] = fda[k++];
          }

          fda = fdanew;
          valids--;
          // the next descriptor has moved to position i, check it too
          i--;
        }
      }	// for valids

    } 

    /** 
     Check the dihedral angles over all proposed bonds. 
    */
    public boolean checkDihedrals(double[][] cai,double[][] caj,int[][] bat,int[][] ctab,debugPrintout debug) {
      for (int i=0;i<bat[0].length;i++) {
        // the two atoms of the proposed bond
        int a1 = bat[0][i];
	  int a2 = bat[1][i];

        // selects one atom as d in the dihedral angle
	  for (int j=0;j<ctab[a1].length;j++) {
          int a0 = ctab[a1][j];

	    // selects the other atom as d in the dihedral angle
          for (int k=0;k<ctab[a2].length;k++) {
            int a3 = ctab[a2][k];
          
            if (a0==a3 || a0==a2 || a3==a1) 
              // this is no dihedral angle
              continue;

            double fi1 = WishListItem.calcDihedralAngle(cai[a0],cai[a1],cai[a2],cai[a3]);
            double fi2 = WishListItem.calcDihedralAngle(caj[a0],caj[a1],caj[a2],caj[a3]);

            // fi1=170 and fi2=-175 give dfi=345, which the loops below turn into -15.
            double dfi = fi1-fi2;

            // correct the difference to the required range.
            while (dfi>180.0)
              dfi -= 360.0;
            while (dfi<-180.0)
              dfi += 360.0;
  
            if (Math.abs(dfi)>20) {
              if (debug != null && debug.getWillPrint()) {
                debug.println("Failed dihedral: "+a0+"-"+a1+"-"+a2+"-"+a3+" fi1: "+fi1+" fi2: "+fi2+" dfi "+dfi);
              }
              return false;
            }
          } 
        }
      }

      return true;
    }

    public void removeStructure(int n) {
      fda[n] = null;
    }

    public void compactRemoveds() {
      // Stable compaction that keeps order. For example, [A,null,B,null,C] becomes [A,B,C] with
      // valids 3; all-null gives valids 0.
      int lv = 0;
      int i = 0;

      while (i<valids) {
        // find the lower valid
        while (lv<valids && fda[lv] != null)
          lv++;

        // find the next valid
        i=lv;
        while (i<valids && fda[i] == null)
          i++;
      
        if (i<valids) {
          fda[lv] = fda[i];
          fda[i] = null;
        }
      }

      valids=lv;
    }

    /**
     Check whether the distance a1-a2 is similar to the distance b1-b2.
     With useShortClip only pairs where one of the distances is below 4.0 are checked.
    */
    public boolean isDistancesOK(double[] a1,double[] a2,double[] b1,double[] b2,boolean useShortClip,StringBuffer s) {
      double d0 = a1[0]-a2[0]; double d1 = a1[1]-a2[1]; double d2 = a1[2]-a2[2];
      double da = Math.sqrt(d0*d0+d1*d1+d2*d2);
      
      double e0 = b1[0]-b2[0]; double e1 = b1[1]-b2[1]; double e2 = b1[2]-b2[2];
      double db = Math.sqrt(e0*e0+e1*e1+e2*e2);
      
      // With the short clip, a pair is compared only if at least one of the two distances is below
      // 4.0.
      if (!useShortClip || (da < 4.0 || db < 4.0)) {
        // Relative deviation in per mille, so 20 means 2%. For example, da=1.50 and db=1.54 give
        // about 26 and fail. Two zero distances give NaN, which compares false, so the pair
        // passes.
        double dev = 1000.0 * Math.abs(da-db)/Math.max(da,db);
        
        if (dev>20) {
          if (s != null)
            s.append("da:"+debugPrintout.formatNumber(da)+" db:"+debugPrintout.formatNumber(db)+" dev: "+debugPrintout.formatNumber(dev));

          return false;
        }
      }

      return true;
    } 

    /**
     Find a big tetrahedron in a structure: the two most distant atoms,
     the atom most distant from their line and the atom most out of
     the plane of these three.
    */
    public static boolean findBigTetrahedron(double[][] ca,IntegerBuffer n1,IntegerBuffer n2,IntegerBuffer n3,IntegerBuffer n4) {
      // 1: find the two farst placed atoms
      double maxm = -1;
      int ma1 = 0,ma2 = 0;

      for (int a1=0;a1<ca.length;a1++)
        for (int a2=a1+1;a2<ca.length;a2++) {
          // Squared distances are enough to find the farthest pair.
          double m = V.dot(V.minus(ca[a1],ca[a2]));

          if (m > maxm) {
            maxm = m;
            ma1 = a1;
            ma2 = a2;
          }
        }

      n1.v = ma1; n2.v = ma2;

      // 2: normalized vector from #1 to #2.
      double[] a = V.minus(ca[ma2],ca[ma1]);
      double dota = V.dot(a);
      double lenRec = 1.0 / Math.sqrt(dota);	// reciprocal of length
      double[] anorm = V.dot(lenRec,a);
      
      // 3: find the most distant point from line 1-2
      int ma3 = -1;
      double maxbd = -1;
      double[] mb = null;

      for (int k=0;k<ca.length;k++) {
        if (k != ma1 && k != ma2) {
          double[] b = V.minus(ca[k],ca[ma1]);
          // Squared length of b minus the square of its projection on the line, which is the
          // squared distance from line 1-2.
          double bd = V.dot(b) - M.sqr(V.dot(anorm,b));
          
          if (bd > maxbd) {
            maxbd = bd;
            ma3 = k;
            mb = b;
          }
        }
      }

      n3.v = ma3;

      // 4: find the most distant point from plane 1-2-3
      // the vector product of two independent vectors 
      // in the plane gives the normal vector
      double[] vp = V.vectProd(a,mb);
      double dotvp = V.dot(vp);
      double sqdotvp = Math.sqrt(dotvp);
      double recsqdotvp = 1.0 / sqdotvp;
      
      // normalized normal vector of plane 1-2-3.
      double[] vpnorm = V.dot(recsqdotvp,vp);

      double maxsvp = 0.0; // max scalar product
      int ma4 = -1;

      for (int k=0;k<ca.length;k++) {
        if (k != ma1 && k != ma2 && k != ma3) {
          // normalized vector from 1 to 4
          double[] c = V.minus(ca[k],ca[ma1]);
          double dotc = V.dot(c);
          double sqdotc = Math.sqrt(dotc);
          double recsqdotc = 1.0 / sqdotc;
          double[] cnorm = V.dot(recsqdotc,c);
      
          // scalar product of vpnorm and cnorm
          double sp = V.dot(vpnorm,cnorm);
        
          // sp is the cosine between the plane normal and the direction to atom k, so the choice
          // favours the angle out of the plane rather than the distance.
          if (Math.abs(sp) > maxsvp) {
            maxsvp = Math.abs(sp);
            ma4 = k;
          }
        }
      }

      n4.v = ma4;      

      // A fourth atom at least slightly off the plane is required; otherwise parities would be
      // meaningless.
      if (maxsvp > 0.005) {
        return true;
      }

      return false;
    }

    /**
     More deep check of dihedrals than checkDihedrals().
     Also a tetrahedron and the interatomic distances are examined.
    */
    public boolean deepCheck(double[][] cai,double[][] caj,int[][] bat,int[][] ctab,boolean useShortClip,debugPrintout debug) {
      // Order of checks: dihedrals, then handedness, then all pairwise distances.
      if (!checkDihedrals(cai,caj,bat,ctab,debug)) {
        if (debug != null && debug.getWillPrint())
          debug.println("Dihedrals failed.");

      
        return false;
      }

      // cross check on the 4 most distant atoms

      // check if we have a big tetrahedron in the mol.
      // mirror-reflecting mechanism will be considered only in this case.

      IntegerBuffer n1 = new IntegerBuffer();
      IntegerBuffer n2 = new IntegerBuffer();
      IntegerBuffer n3 = new IntegerBuffer();
      IntegerBuffer n4 = new IntegerBuffer();

      // The tetrahedron indices are taken from cai and applied to caj, which relies on the rows of
      // both being aligned.
      if (findBigTetrahedron(cai,n1,n2,n3,n4)) {
        // we have a big tetrahedron in the molecule. 
        // check if the parities of i and j fit together

        double p1 = WishListItem.calcGeneralParity(
          cai[n1.v],cai[n2.v],cai[n3.v],cai[n4.v]
        );

        double p2 = WishListItem.calcGeneralParity(
          caj[n1.v],caj[n2.v],caj[n3.v],caj[n4.v]
        );

        if (debug != null && debug.getWillPrint()) {
          debug.println("The big tetrahedron: "+n1.v+" "+n2.v+" "+n3.v+" "+n4.v);
          debug.println("General parities: "+p1+" "+p2);
        }

        // Parities of opposite sign mean the two structures are mirror images, so they are not
        // duplicates.
        if (p1*p2<-0.1) {        
          return false;
        }
      }

      // distance check: checks distances of atoms for similarity
      // in two structures.
      for (int k=1;k<cai.length;k++)
        for (int l=0;l<k;l++) {
          StringBuffer s = (debug != null && debug.getWillPrint()) ? new StringBuffer() : null;

          if (!isDistancesOK(cai[k],cai[l],caj[k],caj[l],useShortClip,s)) {
            if (s != null) {
              debug.println("Mismatch. a1: "+k+" a2: "+l+" "+s.toString());
            }
                  
            return false;
          }
        }

      return true;
    }

    /**
     Remove NANs from a FinalDescriptorArray. Use this before removeDuplicates().
    */
    public void removeNANs(FragmentAtomFuseStore store,myMolecule molfrag,debugPrintout debug) {
      if (debug!=null) {
        debug.printBC("Remove NANs");
      }


      for (int i=0;i<valids;i++) {
        if (fda[i] != null) {
          double d = fda[i].denergy;

          // Removed entries become null and are compacted later by removeDuplicates().
          if (Double.isInfinite(d) || Double.isNaN(d)) {
            // remove this structure with invalid energy - set it to NULL
            removeStructure(i);

            if (debug != null) {
              debug.println("Remove "+i);
            }
          }
        }
      }
    }
    /**
     Remove structures that are equivalent to an earlier one, considering
     permutations of topologically equivalent (same grinv) atoms.
     Runs doRemoveDuplicates() with the equivalence stopper.
    */
    public void removeDuplicates(FragmentAtomFuseStore store,myMolecule molfrag,debugPrintout debug,String samesuffix,boolean useShortClipping) {
      if (Clean3D.OPT_stopper_equivalences != null)
        Clean3D.OPT_stopper_equivalences.start();

      doRemoveDuplicates(store,molfrag,debug,samesuffix,useShortClipping);

      if (Clean3D.OPT_stopper_equivalences != null)
        Clean3D.OPT_stopper_equivalences.stop();
    }

    public void doRemoveDuplicates(FragmentAtomFuseStore store,myMolecule molfrag,debugPrintout debug,String samesuffix,boolean useShortClipping) {
      boolean doDebug = (debug!=null) && (debug.getWillPrint());

      if (doDebug) {
        debug.printBC("Remove duplicate structures");
        debug.incLevel("Set up Grinv groups");
      }

      if (doDebug) {
        Molecule pm = myMolecule.constructMolecule(molfrag);
        molfrag.writeMoleculeApplet(
          pm,
          debug,
          null,
          "Show fragment","msg",null
        );
      }

      int[] atoms = store.getFinalCoordArrayAtoms();

      // Set up EQgroups: groups of atoms with equal grinv values.
      int[] gGrinvValue = new int[atoms.length];
      int eqGroups = 0;

      /* gItemCount is used during construction and then reset
         for filling the groups. */
      int[] gItemCount = new int[atoms.length];

      // molfrag atoms must follow the order of getFinalCoordArrayAtoms(), because grinv indices
      // and coordinate rows are used interchangeably.
      if (molfrag.a != atoms.length) {
        System.err.println("Consistency error in removeDuplicates()");
      }

      for (int i=0;i<molfrag.a;i++) {

        // now find group
        int j;

        for (j=0;j<eqGroups;j++) {
          if (gGrinvValue[j] == molfrag.grinv[i]) {
            // yes, we found.
            break;
          }
        }

        if (j<eqGroups) {
          // it is already in an invariant group.
          gItemCount[j]++;
        }
        else {
          // this grinv does not yet exist as a group.
          // construct a new group.
          eqGroups++;
          // Here j equals the old eqGroups, which is the index of the group just opened.
          gItemCount[j]++;
          gGrinvValue[j] = molfrag.grinv[i];
        }
      } // next i in grinvs
    
      // construct group fields
      int[][] gItems = new int[eqGroups][];

      for (int i=0;i<eqGroups;i++) {
        gItems[i] = new int[gItemCount[i]];

        gItemCount[i] = 0;
      }

      // Second pass: gItemCount was reset to 0 above and now serves as the fill pointer for each
      // group.
      for (int i=0;i<molfrag.a;i++) {

        // now find group
        int j;

        for (j=0;j<eqGroups;j++) {
          if (gGrinvValue[j] == molfrag.grinv[i]) {
            // yes, we found.
            break;
          }
        }

        if (j<eqGroups) {
          gItems[j][gItemCount[j]] = i;
          gItemCount[j]++;
        }
        else {
          System.err.println("Error in handling grinv groups.");
        }
      }

      if (doDebug) {
        debug.printB("Eqgroups before sort");
        debug.Tstart();
        debug.Trow();
          debug.TprintBC("Group#");
          debug.TprintBC("Atoms in group");
          for (int i=0;i<eqGroups;i++) {
            debug.Trow();
              debug.TprintBC(""+i);
              String s = "";
              for (int j=0;j<gItemCount[i];j++)
                s=s+gItems[i][j]+" ";       
              debug.Tprint(s);
          }
        debug.Tstop();
      }

      int[] atomToGroup = new int[molfrag.a];

      // set up forward reference
      for (int i=0;i<gItems.length;i++) {
        for (int j=0;j<gItems[i].length;j++) {
          atomToGroup[gItems[i][j]] = i;
        }
      }

      if (doDebug) {
        debug.printB("Atom to EQgroup association");
        debug.Tstart();
          debug.Trow();
            debug.TprintBC("Atom");
            for (int i=0;i<molfrag.a;i++) {
              debug.TprintC(""+i);
            }

          debug.Trow();
            debug.TprintBC("EQgroup");
            for (int i=0;i<molfrag.a;i++) {
              debug.TprintC(""+atomToGroup[i]);
            }
        debug.Tstop();
      }

      // Connection table of the groups:
      // 4: bonded, |2: atoms share a neighbour (angle), |1: dihedral partners.
      int[][] eqgb = new int[gItems.length][gItems.length];


      // 1: bonded partners
      for (int i=0;i<molfrag.b;i++) {
        // Value 4 overwrites; the angle (2) and dihedral (1) flags are OR-ed in. A larger value
        // means a closer relation, with a range of 0 to 7.
        int a1 = molfrag.bat[0][i];
        int a2 = molfrag.bat[1][i];

        int g1 = atomToGroup[a1];
        int g2 = atomToGroup[a2];

        if (g1 != g2) {
          eqgb[g1][g2] = 4;
          eqgb[g2][g1] = 4; 
        }
      }

      // 2: bond-angle connectivity
      for (int i=0;i<molfrag.a;i++) {
        for (int j=0;j<molfrag.ctab[i].length;j++) {
          int a1 = molfrag.ctab[i][j];	// temporary for this cycle
          int g1 = atomToGroup[a1];

          for (int k=j+1;k<molfrag.ctab[i].length;k++) {
            int a2 = molfrag.ctab[i][k];
            int g2 = atomToGroup[a2];

            if (g1 != g2) {
              eqgb[g1][g2] = eqgb[g1][g2] | 2;
              eqgb[g2][g1] = eqgb[g2][g1] | 2; 
            }
          }
        }
      }

      // 3: dihedral partners
      for (int i=0;i<molfrag.b;i++) {
        int aX = molfrag.bat[0][i];

        for (int j=0;j<molfrag.ctab[aX].length;j++) {
          int a1 = molfrag.ctab[aX][j];	// temporary for this cycle
          int g1 = atomToGroup[a1];

          int aY = molfrag.bat[1][i];

          for (int k=0;k<molfrag.ctab[aY].length;k++) {
            int a2 = molfrag.ctab[aY][k];
            int g2 = atomToGroup[a2];

            if (g1 != g2) {
              eqgb[g1][g2] = eqgb[g1][g2] | 1;
              eqgb[g2][g1] = eqgb[g2][g1] | 1; 
            }
          }
        }

      }

      if (doDebug) {
        debug.printB("EQgroups bond matrix");
        debug.Tstart();
          debug.Trow();
            debug.TprintBC("");
            for (int i=0;i<gItems.length;i++) {
              debug.TprintC(""+i);
            }

          for (int i=0;i<gItems.length;i++) {
            debug.Trow();
              debug.TprintC(""+i);
              for (int j=0;j<gItems.length;j++) {
                debug.TprintC(""+eqgb[i][j]);
              }
          }
        debug.Tstop();
      }

      // Order the groups to improve search speed.
      // Singleton groups are placed first.

      /* then we choose the next group that has the strongest connection to
      the groups already placed and that has minimal group size. */

      int[] groupseq = new int[gItems.length];
      int groupseqp = 0; // fill pointer to groupseq
      boolean[] placed = new boolean[gItems.length];	// flags group already placed

      // Singleton groups have only one mapping, so putting them first costs nothing and fixes
      // reference atoms early.
      for (int i=0;i<gItems.length;i++) {
        placed[i] = false;

        if (gItems[i].length == 1) {
          placed[i] = true;
          groupseq[groupseqp++] = i;
        }
      }

      // place all that remain
      while (groupseqp < gItems.length) {
        int gc = -1;
        int gcs = 9999;		// group size so set to high at first.
        int maxgb = -1;		// strongest connection recorded so far.

        for (int i=0;i<gItems.length;i++) {
          if (!placed[i]) {
            int siz = gItems[i].length;
            int gb = 0;	// strongest connection to placed groups

            for (int j=0;j<groupseqp;j++) {
              if (eqgb[i][groupseq[j]] > gb) {
                gb = eqgb[i][groupseq[j]];
              }
            }

            // gb is never below 0 while maxgb starts at -1, so each pass always places some group.
            // Ties go to the smaller group, which has fewer permutations.
            if (   gb > maxgb
              || (gb==maxgb && gcs > siz)
            ) {
              maxgb = gb;
              gcs = siz;
              gc=i;
            }
          }
        }

        // this group is placed now.
        placed[gc] = true;
        groupseq[groupseqp++] = gc;
      }	// while (groupseqp < gItems.length)

      // apply groupseq to gItems.
      int[][] gItemsTmp = gItems;
      int[] gItemCountTmp = gItemCount;

      // construct new fields acc. to groupseq in gItems and gItemCount.
      gItems = new int[gItemsTmp.length][];
      gItemCount = new int[gItemCount.length];

      // Only gItems and gItemCount are reordered; atomToGroup and eqgb keep the old numbering and
      // are not used after this point.
      for (int i=0;i<gItems.length;i++) {
        gItems[i] = gItemsTmp[groupseq[i]];
        gItemCount[i] = gItemCountTmp[groupseq[i]];
      }

      if (doDebug) {
        debug.printB("Eqgroups after sort");
        debug.Tstart();
        debug.Trow();
          debug.TprintBC("Group#");
          debug.TprintBC("Atoms in group");
          for (int i=0;i<eqGroups;i++) {
            debug.Trow();
              debug.TprintBC(""+i);
              String s = "";
              for (int j=0;j<gItemCount[i];j++)
                s=s+gItems[i][j]+" ";       
              debug.Tprint(s);
          }
        debug.Tstop();

        debug.decLevel();
      }

      // P[k][l]: permutation of the atoms of group k mapping j atoms to i atoms
      int[][] P = new int[eqGroups][];

      for (int k=0;k<eqGroups;k++)
        P[k] = new int[gItemCount[k]];

      // Each structure i is compared with every earlier j. On a match i is removed, so the
      // earliest of a set of duplicates is kept.
      for (int i=1;i<valids;i++) {
        FragmentAtomFinalItem fini = null;

        double[][] cai = null;

        for (int j=0;j<i;j++) {
          if (   fda[j] != null 
            && fda[i] != null
            // only structures of similar energy are compared
            && Math.abs(fda[i].denergy - fda[j].denergy)<10
          )
          {
            // cai is built once per i, and only when some j passes the energy filter.
            if (fini == null) {
              fini = store.getFinal(fda[i].fn);
              cai = store.getFinalCoordArray3D(fini,fda[i].fs);
            }

    
            FragmentAtomFinalItem finj = store.getFinal(fda[j].fn);
            double[][] caj = store.getFinalCoordArray3D(finj,fda[j].fs);

            String label = "Comp: "+i+"-"+j;

            if (doDebug)
              debug.incLevel(label);

            // stop as soon as we have one structure equal

            int gp = 0;		// group pointer
            // Backtracking search over atom mappings. P[k][l] is the index within group k of the
            // atom in structure i that is paired with atom gItems[k][l] of structure j. Positions
            // run group by group in the sorted group order.
            int gep = 0;		// pointer in P[gp]
            P[gp][gep] = 0;

            int outerLoopState = 0; // 0: running, 1: match, 2: no match

            // Outer loop
            if (CleanArgs.cleanCanceller != null
              && CleanArgs.cleanCanceller.isCancelled())
              return;
            
            atableCompareLoop:
            while (outerLoopState == 0) {
              // Inner loop 1
              int innerLoop1State = 0;	// 0: running, 1: full permutation matched, 2: mismatch
	
              // structure comparison loop
              ainnerLoop1:
              while (innerLoop1State ==0) {
                // A cancellation returns at once. Entries already set to null stay in place, and
                // compactRemoveds() does not run.
                if (CleanArgs.cleanCanceller != null
                  && CleanArgs.cleanCanceller.isCancelled())
                  return;

                if (doDebug) {
                  debug.printB("Check permutation at gp="+gp+" gep="+gep);
                  debug.Tstart();
                    // print array from [0,0] to [gp,gep], rest is do-not-care
                    debug.Trow();
                      debug.TprintB("EQgroup #");
                      for (int k=0;k<=gp;k++)
                        debug.TprintBC((k==gp?(gep+1):P[k].length),""+k);

                    debug.Trow();
                      debug.TprintB("Atom in i");
                      for (int k=0;k<=gp;k++)
                        for (int l=0;l<(k==gp?(gep+1):P[k].length);l++)
                          debug.TprintC(""+gItems[k][P[k][l]]);

                    debug.Trow();
                      debug.TprintB("Atom in j");
                      for (int k=0;k<P.length;k++)
                        for (int l=0;l<(k==gp?(gep+1):P[k].length);l++)
                          debug.TprintC(""+gItems[k][l]);

                  debug.Tstop();
                }

                // check the distances of the atom at [gp,gep] to all
                // atoms before it in the permutation
	
                boolean match = true;
                // Only the newly placed pair is tested, against every pair placed before it. A
                // mismatch therefore prunes all permutations that share this prefix.
                int a1i = gItems[gp][P[gp][gep]];
                int a1j = gItems[gp][gep];
                for (int k=0;match && k<=gp;k++) {
              
                  for (int l=0;match && l<(k==gp?gep:P[k].length);l++) {
                    int a2i = gItems[k][P[k][l]];
                    int a2j = gItems[k][l];

                    StringBuffer s = (debug != null && debug.getWillPrint()) ? new StringBuffer() : null;

                    // distance check: checks distances of atoms for similarity
                    // in two structures.
                    if (!isDistancesOK(cai[a1i],cai[a2i],caj[a1j],caj[a2j],useShortClipping,s)) {
                      match = false;
                      
                      if (s != null) {
                        debug.println("Mismatch. a1i: "+a1i+" a2i: "+a2i+" a1j: "+a1j+" a2j: "+a2j+" "+s.toString());
                      }
                    }
                  }
                }

                if (!match) {
                  // distances did not fit - try another permutation.
                  innerLoop1State=2;
                  break ainnerLoop1;
                }

                // the whole permutation matched
                if (gp == P.length-1 && gep == P[gp].length-1) {
                  innerLoop1State=1;
                  break ainnerLoop1; 
                }

                // increment iterators
                if (gep == P[gp].length-1) {
		    // increment gp
                  gp++;
                  gep = 0;
                  P[gp][gep] = 0;
                }
                else {
		    // increment gep
                  gep++;
                  P[gp][gep] = 0;
	    	  
                  // A new position starts at the lowest index not yet used by earlier positions of
                  // the same group, so P[gp] stays a permutation.
                  boolean ok = true;
              
                  // correct unlegal positions
                  do {
                    ok = true;

                    for (int k=0;k<gep;k++) {
                      if (P[gp][gep] == P[gp][k]) {
                        ok = false;
                        P[gp][gep]++;
                        break;
                      }
                    }

                  }
                  while (!ok);
                }
                // iterators incremented.
              } // inner loop 1 while

              if (CleanArgs.cleanCanceller != null
                && (CleanArgs.cleanCanceller.isCancelled()))
                return;

              if (innerLoop1State == 1) {
                if (doDebug) {
                  debug.printHR();
                  debug.println("Entering deep check");
                  debug.println("Permutation table:");
                  debug.Tstart();
                    debug.Trow();
                      debug.TprintB("EQgroup #");
                      for (int k=0;k<P.length;k++)
                        debug.TprintBC(P[k].length,""+k);

                    debug.Trow();
                      debug.TprintB("Atom in i");
                      for (int k=0;k<P.length;k++)
                        for (int l=0;l<P[k].length;l++)
                          debug.TprintC(""+gItems[k][P[k][l]]);

                    debug.Trow();
                      debug.TprintB("Atom in j");
                      for (int k=0;k<P.length;k++)
                        for (int l=0;l<P[k].length;l++)
                          debug.TprintC(""+gItems[k][l]);

                  debug.Tstop();
                }

                // ipt maps each row of structure j to the matching row of structure i. For a group
                // {3,5} with P=[1,0], ipt[3]=5 and ipt[5]=3. Atoms outside the groups map to
                // themselves.
                int[] ipt = new int[cai.length];
                
                for (int k=0;k<ipt.length;k++)
                  ipt[k] = k;

                for (int k=0;k<P.length;k++)
                  for (int l=0;l<P[k].length;l++)
                    ipt[gItems[k][l]] = gItems[k][P[k][l]];

                double[][] caiPermutated = new double[cai.length][];

                for (int k=0;k<cai.length;k++)
                  caiPermutated[k] = cai[ipt[k]];

                // try a deeper check
                if (deepCheck(
                  caiPermutated,caj,
                  molfrag.bat,molfrag.ctab,
                  useShortClipping,
                  debug
                )) {
                  outerLoopState = 1;	// ok, got match
                  break atableCompareLoop;
                }
              }

              // step to the next permutation - iterate inner loop 2
      
              if (CleanArgs.cleanCanceller != null
                && (CleanArgs.cleanCanceller.isCancelled()))
                return;

              int innerLoop2State = 0; // 0: running, 1: permutations exhausted, 2: next permutation found

              while (innerLoop2State == 0) {
                if (CleanArgs.cleanCanceller != null
                  && CleanArgs.cleanCanceller.isCancelled())
                  return;
      
                boolean canIncr = true;
                boolean ok = true;
        
                // correct unlegal positions
                do {
                  ok = false;
              
                  // when we strike the end of list we will restart.
                  // otherwise we may increase P[][].
                  canIncr = canIncr && gep< P[gp].length-1 && P[gp][gep]<P[gp].length-1;
        
                  // The last position of a group is never incremented: once the others are fixed,
                  // only one index is left for it. Once canIncr turns false it stays false for
                  // this pass.
                  if (canIncr) {
                    ok = true;
        
                    P[gp][gep]++;
                    for (int k=0;k<gep;k++)
                      if (P[gp][k] == P[gp][gep]) {
                        ok = false;
                        break;
                      }
                  }
                }
    
                // until we can increase P[][]
                while (!ok && canIncr);
      
                if (canIncr) {
                  innerLoop2State=2;
                  break; // leave iterator selector loop 
                }

                // No position can advance any more, so every permutation has been tried without a
                // match.
                if (gp == 0 && gep==0) {
                  // we have reached the beginning of the array and can't
                  // decrease it anymore.
                  innerLoop2State=1;
                  break;
                }

                if (gep == 0) {
                  // decrement group pointer to the lower group,
                  // and let point gep to the top of the group list.
                  gp--;
                  gep = P[gp].length-1;
                }
                else
                  // decrement group element pointer
                  gep--;

                // ok, decremented iterators.
              } // end inner loop 2

              if (CleanArgs.cleanCanceller != null
                && CleanArgs.cleanCanceller.isCancelled())
                return;

              if (innerLoop2State == 1) {
                // done with all permutations - no match.
                outerLoopState = 2;

                break atableCompareLoop;
              }

              // outer loop -- continue if we are in innerLoop2State == 2
            } // end outer loop

            if (CleanArgs.cleanCanceller != null
              && CleanArgs.cleanCanceller.isCancelled())
              return;

            // process outer result.
            if (outerLoopState == 1) {
              if (doDebug) {
                debug.printBC(" MATCH");

                label = label + "MATCH, remove " + i;
              }

              // Once fda[i] is null, the j loop condition fails for every remaining j.
              removeStructure(i);
            }

            if (doDebug) {
              if (outerLoopState == 1)
                debug.decLevel(label);
              else
                debug.decLevel();
            }

          }
        }
      }

      if (doDebug) {
        debug.println("End of eqcheck");

        for (int i=0;i<valids;i++)
          debug.println("fda[ "+i+" ] is "+((fda[i]==null)?"null":"not null"));
      }
    
      // all duplicated structures are marked;
      // now remove the null elements from the array.
      compactRemoveds();

    }	// doRemoveDuplicates


    /**
     Prerequisities:
     <br>This method uses filled store .
     <br>- final descriptors exist
     <br>- atoms exist
     <br>- fragments exist if fragment coordinates are needed
    */
    public void fillProxOK(FragmentAtomFuseStore store,myMolecule molf,debugPrintout debug) {
      if ((debug!=null) && (!debug.getWillPrint())) 
        debug = null;

      if (debug != null)
        debug.printB("Fill proximity OK fields");

      // Construct a table of atom pairs that have a common neighbour (1,3 atoms).
      boolean[][] atoms13 = new boolean[molf.a][molf.a];
      int[][] CTAB = molf.getCtab();

      // Every pair of neighbours of one atom is marked as a 1,3 pair, including each atom with
      // itself.
      for (int i=0;i<molf.a;i++) 
        for (int j=0;j<CTAB[i].length;j++) 
          for (int k=0;k<CTAB[i].length;k++)
            atoms13[CTAB[i][j]][CTAB[i][k]] = true;

      // Now check squared distances of non-bonded atom pairs.
      for (int i=0;i<valids;i++) {
        if (debug != null)
          debug.printB("Check: final item: "+fda[i].fn+" sel: "+fda[i].fs);

        FragmentAtomFinalItem fin = store.getFinal(fda[i].fn);
        // Overwrites molf coordinates, with rows in getFinalCoordArrayAtoms() order.
        store.fillMoleculeFragmentCoordinates(fin,fda[i].fs,molf);

        boolean failed = false;

        for (int j=0;j<molf.a;j++) 
          for (int k=j+1;k<molf.a;k++) {
            // Bonded pairs are skipped; only non-bonded pairs are tested.
            if (molf.bonds[j][k] != -1)
              continue;

            double M = V.dot(V.minus(molf.coord[j],molf.coord[k]));

            if (Double.isInfinite(M) || Double.isNaN(M)) {
	      	  failed = true;

	      if ((debug != null) && debug.getWillPrint())
                debug.printB("Failed: "+j+"-"+k+"; M="+M);
            }
	      else { 
              // Limits apply to squared distances: 2 (distance about 1.41), 1 for H-H pairs, and
              // 1.5 for a 1,3 pair involving hydrogen.
              double mlimit = 2;

              // H-H pairs have a lower limit
              if ((molf.anum[j] == 1) && (molf.anum[k] == 1))
                mlimit = 1;

              // 1,3 pairs with a hydrogen have a lower limit
              if (atoms13[j][k] 
                && mlimit > 1
                && (molf.anum[j] == 1
                  || molf.anum[k] == 1
                )
              ) {
                mlimit = 1.5;
              }

              if (M<mlimit) {
                // proximity closer than some atom distance
                failed = true;

                if ((debug != null) && debug.getWillPrint())
                  debug.printB("Failed: "+j+"-"+k+"; M="+M+" limit="+mlimit+" Atoms13="+atoms13[j][k]);
	      }
            }
          }

        // An infinite or NaN squared distance also fails the descriptor.
        fda[i].proximityOK = !failed;	// mark result into final descriptor item
      } // for i final descriptors 
    
    } // fillProxOK



    /**
     Fill stereoOK and D(reiding) energy fields
    */
    public void fillStereoOk(FragmentAtomFuseStore store,myMolecule molf,debugPrintout debug) {

      // A final copy lets the anonymous query read molf.
      final myMolecule molfa = molf;

      if ((debug!=null) && (debug.getWillPrint())) {
        debug.printB("Fill stereoOK and Dreiding energy fields");

        debug.incLevel("Molecule fragment:");
        molf.printout(debug);
        debug.decLevel();
      
        debug.println("Init force dield");
      }

      if ((debug != null) && (debug.getWillPrint()))
        debug.incLevel("Invoke Dreiding constructor");
      
      // The force field is built once on molf; each iteration rewrites the molf coordinates before
      // calling getEnergy().
      Opt3D.Dreiding ffield = new Opt3D.Dreiding(molf,
        debug
      );

      if ((debug != null) && (debug.getWillPrint()))
        debug.decLevel();
    
      for (int i=0;i<valids;i++) {
        if ((debug != null) && (debug.getWillPrint()))
          debug.printB("Check: final item: "+fda[i].fn+" sel: "+fda[i].fs);

        FragmentAtomFinalItem fin = store.getFinal(fda[i].fn);
        store.fillMoleculeFragmentCoordinates(fin,fda[i].fs,molf);
                            
        if ((debug != null) && (debug.getWillPrint()))
          debug.incLevel("Check stereo");
        
        boolean str = molf.stereo.checkStereo(
          new StereoCriteriaList.coordinateQuery() {
            public double[] get(int i) {
              return molfa.coord[i];
            }

            public boolean isPlaced(int i) {
              return true;
            }
          },
          debug
	  );

        if ((debug != null) && (debug.getWillPrint()))
          debug.decLevel();

        if ((debug != null) && (debug.getWillPrint()))
          debug.println("Stereo OK:"+str);

        fda[i].stereook = str;

        if ((debug != null) && (debug.getWillPrint()))
          debug.incLevel("Invoke Dreiding energy");

        fda[i].denergy = ffield.getEnergy();

        if ((debug != null) && (debug.getWillPrint()))
          debug.decLevel();
      }

      // fill listpos information:
      // the number of other items with lower or equal energy.
      for (int i=0;i<valids;i++) {
        // Counts the other entries with lower or equal energy. For example, energies {1,2,2} give
        // {0,2,2}.
        fda[i].listpos = 0;

        for (int j=0;j<valids;j++) {
          if (i==j) continue;

          if (fda[j].denergy<=fda[i].denergy)
            fda[i].listpos ++;
        }
      }

    } 

    public int getn() { 
      return valids;
    }

    /**
     * Together with getSelC() and getDreidingE(), this gives arrays aligned for mergeFinalAtoms().
     */
    public int[] getSelA() { 
      int[] ret = new int[valids];

      for (int i=0;i<valids;i++) {
        ret[i] = fda[i].fn;
      }	

      return ret;
    }

    public int[] getSelC() { 
      int[] ret = new int[valids];

      for (int i=0;i<valids;i++) {
        ret[i] = fda[i].fs;
      }

      return ret;
    }

    public double[] getDreidingE() { 
      double[] ret = new double[valids];

      for (int i=0;i<valids;i++) {
        ret[i] = fda[i].denergy;
      }

      return ret ;
    }


    public void swapItems(int i,int j) {
      FinalDescriptor tmp = fda[i];
      fda[i] = fda[j];
      fda[j] = tmp;
    }

    public void SortByStereoOK() {

      for (int i=0;i<valids;i++) {
        if (!U.isDoubleOK(fda[i].denergy)) {
          System.err.println("Invalid energy in SortByStereoOk()");
        }
      }

      // Entry i sorts after entry j if only j is stereo OK, if both agree on stereo and only j is
      // proximity OK, or if both flags agree and only i has an invalid energy or i has the higher
      // valid energy.
      Optimization.quickSort(0,valids-1,
        new Optimization.Sortable() {
          public boolean isGreater(int i,int j) {

            boolean invei = !U.isDoubleOK(fda[i].denergy);
            boolean invej = !U.isDoubleOK(fda[j].denergy);

            boolean swapInvalidE = invei && !invej;
		 
	      boolean swap_stereo = !fda[i].stereook && fda[j].stereook;
            boolean same_stereo = fda[i].stereook == fda[j].stereook;

            boolean swap_prox = !fda[i].proximityOK && fda[j].proximityOK;
            boolean same_prox = fda[i].proximityOK == fda[j].proximityOK;

            boolean swap_energy = (same_stereo && same_prox)
              && (swapInvalidE || (!invei && !invej && fda[i].denergy > fda[j].denergy));

            return (swap_stereo || (same_stereo && swap_prox) || swap_energy);

          }

          public void swap(int i,int j) {
            swapItems(i,j);
          }

        }
      );
    }
  
    /** Clip the list after the leading stereo ok elements. */
    public void ClipStereoNOK(boolean acceptStereoNOK) {
      // Relies on the sort having put stereo-OK entries first. If none are OK, the list is kept
      // only when acceptStereoNOK is set.
      if (fda[0].stereook) {
        int i=0;

        while (i<valids && fda[i].stereook)
          i++;

        valids=i;
      }
      else if (!acceptStereoNOK) {
        valids=0;
      }

    }

    /** Clip the list after the leading proximity ok elements. */
    public void ClipProxNOK() {
      // If the first entry fails proximity, the whole list is dropped.
      if (fda[0].proximityOK) {
        int i=0;

        while (i<valids && fda[i].proximityOK)
          i++;

        valids=i;
      }
      else {
        valids=0;
      }

    }

    public void printout(debugPrintout debug) {
      if ((debug != null) && (debug.getWillPrint())) {
        debug.Tstart();        
        FinalDescriptor.printoutHeaderRow(debug);

        for (int i=0;i<valids;i++)
          fda[i].printoutRow(i,debug);

        debug.Tstop();
      }
    }

  } // class FinalDescriptorArray

} // class FragmentAtomFuseStore
