package beldetia.marvin.beans;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A molecule viewer: paints the structure diagram of its molecule through CDK's depiction,
 * fitted into the pane.
 */
public class MViewPane extends JPanel {

    private Molecule mol = null;

    /** The depiction last drawn, redrawn when the size changes. */
    private BufferedImage image = null;

    public MViewPane() {
        setBackground(Color.white);
    }

    /** Sets the molecule shown. */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        image = null;
        repaint();
    }

    /** Gets the molecule shown, null if none. */
    public Molecule getMolecule() {
        return mol;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        if (mol == null || w < 4 || h < 4) {
            return;
        }
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            try {
                IAtomContainer ac = CDKConverter.toCDK(mol);
                try {
                    Kekulization.kekulize(ac);
                } catch (Exception e) {
                    // drawn with its aromatic bonds
                }
                image = new DepictionGenerator().withAtomColors().withSize(w, h)
                        .withBackgroundColor(getBackground()).depict(ac).toImg();
            } catch (Exception e) {
                g.drawString(e.getMessage() == null ? e.toString() : e.getMessage(), in.left + 2, in.top + h / 2);
                return;
            }
        }
        g.drawImage(image, in.left, in.top, null);
    }
}
