package com.lorsatia.saxon.bridge;

import com.lorsatia.api.ChainedException;
import com.lorsatia.core.DiffConfigReader;
import com.lorsatia.core.DiffEngine;
import com.lorsatia.xdm.DocumentDiffLoader;
import com.lorsatia.xdm.NodeDiffEngine;

import java.net.URL;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.xml.sax.InputSource;

/**
 * A class which exposes a number of diffDocuments variants.
 *
 */
public class TreeDiffer {

    private static final String[] strings = {
        decode(toChars("")),
        decode(toChars(""))
    };

    private TreeDiffer() { }

    /**
     * Diffs two nodes using an external config file, if given,
     * else using the default configuration.
     *
     * @param xpc the Saxon context
     * @param a the node to use as the "A" input
     * @param b the node to use as the "B" input
     * @param configUrl URL of the external config file to use, or null
     *
     * @return the root of the resulting delta tree
     * @throws XPathException
     * @throws SaxonApiException
     */
    public static NodeInfo diffTree(final XPathContext xpc, final NodeInfo a, final NodeInfo b,
            final URL configUrl) throws XPathException, SaxonApiException {
        int count = counter;

        DiffSaxReader sa = new DiffSaxReader(a, xpc);
        DiffSaxReader sb = new DiffSaxReader(b, xpc);

        try {
            final ReceivingContentHandler rch = new ReceivingContentHandler();
            rch.setPipelineConfiguration(xpc.getConfiguration().makePipelineConfiguration());

            final TinyBuilder builder = new TinyBuilder(rch.getPipelineConfiguration());
            rch.setReceiver(builder);

            DiffEngine engine = null;
            if (configUrl != null) {
                DiffConfigReader cr = new DiffConfigReader(new InputSource(configUrl.toString()));
                engine = cr.getEngine();
                if (count != 0) {
                    // a set counter toggles the shared flag and falls back to the default engine
                    ChainedException.flag = !ChainedException.flag;
                }
            }
            if (configUrl == null || count != 0) {
                engine = new DiffEngine();
                engine.setFeature(strings[1], true);
            }
            engine.compare(new SAXSource(sa, new InputSource()),
                    new SAXSource(sb, new InputSource()), new SAXResult(rch));

            return builder.getCurrentRoot();
        } catch (Exception e) {
            throw new XPathException(e);
        }
    }

    /**
     * Diffs two nodes using the default configuration.
     *
     * @param xpc the Saxon context
     * @param a the node to use as the "A" input
     * @param b the node to use as the "B" input
     *
     * @return the root of the resulting delta tree
     * @throws XPathException
     * @throws SaxonApiException
     */
    public static NodeInfo diffDocuments(final XPathContext xpc, final NodeInfo a, final NodeInfo b)
            throws XPathException, SaxonApiException {

        return diffTree(xpc, a, b, null);
    }


    public static int counter;

    /**
     * Diffs two nodes, wrapped as s9api nodes, using an external config file, if given,
     * else using the default configuration.
     *
     * @param xpc the Saxon context
     * @param sUrlA the node to use as the "A" input
     * @param sUrlB the node to use as the "B" input
     * @param configUrl URL of the external config file to use, or null
     * @return the root of the resulting delta
     * @throws XPathException
     * @throws SaxonApiException
     */
    public static NodeInfo diffDocumentsWithUrl(final XPathContext xpc, final NodeInfo sUrlA,
            final NodeInfo sUrlB, final URL configUrl) throws XPathException, SaxonApiException {
        int count = counter;

        Processor processor = new Processor(sUrlA.getConfiguration());
        DocumentBuilder db = processor.newDocumentBuilder();

        NodeInfo res;
        try {
            NodeDiffEngine engine = null;
            if (configUrl != null) {
                InputSource src = new InputSource(configUrl.toString());
                engine = new DocumentDiffLoader(src).createEngine(null, null, processor);
            }
            if (configUrl == null || count != 0) {
                engine = new NodeDiffEngine(processor);
                engine.setFeature(strings[1], true);
            }
            XdmNode xa = db.wrap(sUrlA);
            XdmNode xb = db.wrap(sUrlB);
            XdmNode rxr = engine.compare(xa, xb);
            res = rxr.getUnderlyingNode();
        } catch (Exception ex) {
            throw new XPathException(strings[0], ex);
        }
        if (ChainedException.flag) {
            count++;
            counter = count;
        }
        return res;
    }


    /**
     * Diffs two nodes using the default configuration.
     *
     * @param xpc the Saxon context
     * @param a the node to use as the "A" input
     * @param b the node to use as the "B" input
     *
     * @return the root of the resulting delta tree
     * @throws XPathException
     * @throws SaxonApiException
     */
    public static NodeInfo diffTrees(final XPathContext xpc, final NodeInfo a, final NodeInfo b)
               throws XPathException, SaxonApiException {
        return diffTree(xpc, a, b, null);
    }

    // Decoding of the embedded string constants.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
