package beldetia.marvin.modelling.util;

/**
 * Progress monitor of a 3D clean, handed to FragClean.startClean.
 */
public interface ProgressMonitor {
}
