// Engine: reads an .ant file (our own UTF-8 text format, from the classpath) into frames and named animations.
package game.engine.core.sprite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * .ant format: one statement per line, words separated by spaces or tabs; blank lines and lines starting with #
 * are skipped. Frames and animations are numbered from 0 in file order, each kind on its own.
 *
 *   frame                             starts a frame
 *   piece IMAGE SX SY W H DX DY [T]   adds to the last frame the region (SX,SY,W,H) of image IMAGE (an index into the
 *                                     Image[] given to draw), its top-left drawn at (DX,DY) from the anchor, with
 *                                     transform T (a Sprite.TRANS_* value, default 0)
 *   anim NAME LOOPS [PARAMS]          starts an animation; LOOPS = times it plays (-1 = forever); PARAMS = the rest
 *                                     of the line, free text (Animation.params)
 *   step FRAME TICKS [DX DY [SCRIPT]] adds to the last animation a placement: frame number FRAME shown for TICKS
 *                                     updates, moved by (DX,DY); SCRIPT = the rest of the line, its key-frame script
 *   area X Y W H SCRIPT               adds to the last step a trigger area (AreaAction): the rectangle (X,Y,W,H)
 *                                     from the anchor; SCRIPT = the rest of the line, run when a body meets it
 *
 * A frame's box (offsetX, offsetY, width, height) is the union of its pieces' destination rectangles.
 * Example:
 *   frame
 *   piece 0 0 0 16 16 -8 -16
 *   anim stand -1
 *   step 0 3
 *   step 0 3 0 -1 attacker.attack(10)
 */
public class AnimationLoader {
    public Animation[] animations;
    public Frame[] frames;
    private Hashtable byName = new Hashtable();

    public static AnimationLoader load(String path) throws IOException {
        InputStream in = AnimationLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AnimationLoader loader = new AnimationLoader();
        loader.parse(path, new String(out.toByteArray(), "UTF-8"));
        return loader;
    }

    public static AnimationLoader copy(AnimationLoader loader) {
        AnimationLoader copy = new AnimationLoader();
        copy.frames = loader.frames;
        copy.animations = new Animation[loader.animations.length];
        for (int i = 0; i < copy.animations.length; i++) {
            copy.animations[i] = Animation.copyOf(loader.animations[i]);
            copy.index(copy.animations[i]);
        }
        return copy;
    }

    // The loader's own instance of the animation called name, or null.
    public Animation loadAnimation(String name) {
        return (Animation) byName.get(name);
    }

    public boolean hasFrame(int imageIndex) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].usesImage(imageIndex)) {
                return true;
            }
        }
        return false;
    }

    private void index(Animation animation) {
        if (!byName.containsKey(animation.name)) {
            byName.put(animation.name, animation);
        }
    }

    private void parse(String path, String text) throws IOException {
        Vector frameList = new Vector(), pieces = null;
        Vector animList = new Vector(), steps = null;
        String[] anim = null;
        int start = 0, lineNo = 0;
        try {
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                lineNo++;
                if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1).trim();
                }
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] w = words(line, 6);
                if (w[0].equals("frame")) {
                    pieces = new Vector();
                    frameList.addElement(pieces);
                } else if (w[0].equals("piece")) {
                    w = words(line, 9);
                    if (w.length < 8) {
                        throw new IllegalArgumentException("piece needs IMAGE SX SY W H DX DY");
                    }
                    int[] piece = new int[8];
                    for (int i = 0; i < 8; i++) {
                        piece[i] = i < w.length - 1 ? Integer.parseInt(w[i + 1]) : 0;
                    }
                    pieces.addElement(piece);
                } else if (w[0].equals("anim")) {
                    if (anim != null) {
                        animList.addElement(animation(anim, steps));
                    }
                    anim = words(line, 4);
                    Integer.parseInt(anim[2]);
                    steps = new Vector();
                } else if (w[0].equals("step")) {
                    String script = w.length > 5 ? w[5] : null;
                    steps.addElement(new Placement(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                            w.length > 3 ? Integer.parseInt(w[3]) : 0, w.length > 4 ? Integer.parseInt(w[4]) : 0,
                            script));
                } else if (w[0].equals("area")) {
                    ((Placement) steps.lastElement()).addAction(new AreaAction(Integer.parseInt(w[1]),
                            Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), w[5]));
                } else {
                    throw new IllegalArgumentException("unknown statement " + w[0]);
                }
            }
            if (anim != null) {
                animList.addElement(animation(anim, steps));
            }
            frames = new Frame[frameList.size()];
            for (int i = 0; i < frames.length; i++) {
                Vector v = (Vector) frameList.elementAt(i);
                int[][] rows = new int[v.size()][];
                v.copyInto(rows);
                frames[i] = new Frame(rows);
            }
            animations = new Animation[animList.size()];
            animList.copyInto(animations);
            for (int i = 0; i < animations.length; i++) {
                Placement[] p = animations[i].placements;
                for (int j = 0; j < p.length; j++) {
                    if (p[j].frameNumber < 0 || p[j].frameNumber >= frames.length) {
                        throw new IOException(path + ": " + animations[i].name + " uses missing frame " + p[j].frameNumber);
                    }
                    p[j].frame = frames[p[j].frameNumber];
                }
                index(animations[i]);
            }
        } catch (RuntimeException e) {
            throw new IOException(path + ":" + lineNo + ": " + e);
        }
    }

    private static Animation animation(String[] w, Vector steps) {
        Placement[] placements = new Placement[steps.size()];
        steps.copyInto(placements);
        return new Animation(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : null, placements);
    }

    // Splits line into at most max words; the last word keeps the rest of the line.
    private static String[] words(String line, int max) {
        Vector v = new Vector();
        int i = 0, n = line.length();
        while (i < n) {
            while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            if (i >= n) {
                break;
            }
            if (v.size() == max - 1) {
                v.addElement(line.substring(i).trim());
                break;
            }
            int j = i;
            while (j < n && line.charAt(j) != ' ' && line.charAt(j) != '\t') {
                j++;
            }
            v.addElement(line.substring(i, j));
            i = j;
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }
}
