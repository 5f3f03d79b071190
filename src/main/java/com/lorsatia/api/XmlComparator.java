/*
 * Compares two XML sources by building each into a tree on its own thread, then writing a result
 * that describes their differences. Features and properties set beforehand are copied into a fresh
 * DiffContext at the start of compare or compareEqual, and both then load the configuration
 * through obtainResult, whose limit caps each tree's status. runParallel starts the two comparison
 * threads, joins them, rethrows any failure the holders captured, and checks that the root types
 * agree. compare then feeds both trees to the session's emitter and writes either a removal of the
 * left root or a full tree diff, while compareEqual returns whether the trees are equal.
 */
package com.lorsatia.api;

import com.lorsatia.diff.DefaultOptions;
import com.lorsatia.diff.DeltaComparator;
import com.lorsatia.diff.DiffContext;
import com.lorsatia.diff.Emitter;
import com.lorsatia.diff.MatchUtil;
import com.lorsatia.diff.ElementNode;
import com.lorsatia.diff.OutputMode;
import com.lorsatia.diff.TreeUtil;
import com.lorsatia.support.ConfigMap;
import com.lorsatia.support.CoreLimitException;
import com.lorsatia.support.ConfigListener;
import com.lorsatia.support.DetailedException;
import com.lorsatia.support.EmptyResultException;
import com.lorsatia.support.ExpiryException;
import com.lorsatia.support.NamedValueException;
import com.lorsatia.support.ProcessingException;
import com.lorsatia.support.ProductInfo;
import com.lorsatia.support.StringDecoder;
import com.lorsatia.xmlfactory.FactoryFeatures;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;

/**
 * XmlComparator compares two XML sources and writes a result describing their differences.
 * <p/>
 * Comparisons on one instance run one at a time. If concurrency is required, multiple instances
 * of XmlComparator should be created.
 */
class XmlComparator extends ParserCore {
    /**
     * Table of texts built once in the static block; fields and methods pick entries by fixed
     * index, such as feature names at 15 to 20, error texts at 21 to 29, the interrupt message at
     * 0 and the pieces used by verifySignature at 1 to 14.
     */
    private final static String[] messages;
    private static final String trimTextFeature;
    private static final String requiredFeature;
    private static final String unsupportedFeature;
    private static final String skipEmptyFeature;
    private static final String normalizeFeature;
    private static final String ignoredProperty;
    private static final String unstoredProperty;
    private static final String outputModeProperty;
    private static final String plainOutputValue;
    private static final String defaultOutputValue;
    private static final String versionText;
    private static final String certificateErrorText;
    private static final String encodingErrorText;
    private static final String signerErrorText;

    static {

        // Each constant is built once when the class loads, by passing its text through
        // decodeChars and then decodeString.
        trimTextFeature = decodeString(decodeChars(""));
        outputModeProperty = decodeString(decodeChars(""));
        unsupportedFeature = decodeString(decodeChars(""));
        unstoredProperty = decodeString(decodeChars(""));
        normalizeFeature = decodeString(decodeChars(""));
        plainOutputValue = decodeString(decodeChars(""));
        ignoredProperty = decodeString(decodeChars(""));
        requiredFeature = decodeString(decodeChars(""));
        skipEmptyFeature = decodeString(decodeChars(""));
        defaultOutputValue = decodeString(decodeChars(""));
        messages = new String[] { decodeString(decodeChars("")),
                /* 1 */decodeString(decodeChars("")),
                /* 2 */decodeString(decodeChars("")),
                /* 3 */decodeString(decodeChars("")),
                /* 4 */decodeString(decodeChars("")),
                /* 5 */decodeString(decodeChars("")),
                /* 6 */decodeString(decodeChars("")),
                /* 7 */decodeString(decodeChars("")),
                /* 8 */decodeString(decodeChars("")),
                /* 9 */decodeString(decodeChars("")),
                /* 10 */decodeString(decodeChars("")),
                /* 11 */decodeString(decodeChars("")),
                /* 12 */decodeString(decodeChars("")),
                /* 13 */decodeString(decodeChars("")),
                /* 14 */decodeString(decodeChars("")),
                /* 15 */decodeString(decodeChars("")),
                /* 16 */decodeString(decodeChars("")),
                /* 17 */decodeString(decodeChars("")),
                /* 18 */decodeString(decodeChars("")),
                /* 19 */decodeString(decodeChars("")),
                /* 20 */decodeString(decodeChars("")),
                /* 21 */decodeString(decodeChars("")),
                /* 22 */decodeString(decodeChars("")),
                /* 23 */decodeString(decodeChars("")),
                /* 24 */decodeString(decodeChars("")),
                /* 25 */decodeString(decodeChars("")),
                /* 26 */decodeString(decodeChars("")),
                /* 27 */decodeString(decodeChars("")),
                /* 28 */decodeString(decodeChars("")),
                /* 29 */decodeString(decodeChars("")) };
        // compare skips verifySignature when the loaded configuration reports a version equal to
        // this text.
        versionText = new StringDecoder(new long[] { -19976727539354778L, 4608175699524244659L, 1633620030056688952L }).toString();
        // These three texts are used only as messages of the DeltaRuntimeException thrown by
        // verifySignature.
        certificateErrorText = new StringDecoder(new long[] {}).toString();
        encodingErrorText = new StringDecoder(new long[] {}).toString();
        signerErrorText = new StringDecoder(new long[] {}).toString();

    }

    /**
     * Replaced with a new DiffContext at the start of each compare or compareEqual; the comparison
     * threads, handleResult and obtainResult read it through this field, so it must be set before
     * either of those runs.
     */
    DiffContext session = null;
    /**
     * Default factory features, read once during field initialisation to seed validating.
     */
    private FactoryFeatures config = new FactoryFeatures(FactoryFeatures.defaults());
    /**
     * Loads the configuration and accepts tokens; created in the constructor and used by
     * applyTokens and obtainResult.
     */
    private ConfigListener processor;
    /**
     * Field initialisers run in order, so config must be declared above this line; messages is
     * already filled because the static block ran when the class loaded.
     */
    private boolean validating = config.isEnabled(messages[17]);
    /**
     * Each feature-name field pairs with the boolean above it; setFeature and getFeature match
     * names with equals, so the lookup is case-sensitive.
     */
    private final String validatingFeature = messages[20];
    private boolean optionFlagTwo = false;
    private final String optionNameThree = messages[15];
    private boolean ignoreWhitespace = true;
    private final String ignoreWhitespaceFeature = messages[19];
    private boolean ignoreCase = false;
    private final String ignoreCaseFeature = messages[18];
    private boolean ignoreComments = false;
    private final String ignoreCommentsFeature = messages[16];
    private boolean trimText = false;
    private boolean skipEmpty = true;
    private boolean normalizeWhitespace = true;
    /**
     * Changed only through setProperty and copied into the stats by compare; compareEqual does not
     * use it.
     */
    private OutputMode outputMode = OutputMode.DEFAULT;
    /**
     * Collects every property that setProperty does not handle itself; both comparison threads
     * pass this map to DeltaComparator.compare.
     */
    final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Set by the two threads at the start of run and read after join; they keep the last
     * comparison's trees until the next run replaces them.
     */
    DeltaComparator firstResult;
    DeltaComparator secondResult;
    /**
     * Taken from the session on each compare; it receives both trees and writes the final result.
     */
    private Emitter reporter;
    /**
     * Stays null until set or until compare or compareEqual installs a DefaultErrorHandler; the
     * comparison threads and runParallel report to it.
     */
    DeltaErrorHandler errorHandler;

    /**
     * Only the processor is set here; the session is created by each comparison call and the error
     * handler lazily.
     */
    XmlComparator() {
        processor = new ConfigListener(new ProductInfo());
    }

    @Override
    public DeltaErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setErrorHandler(DeltaErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * Sets a feature value.
     * 
     * @param name
     *            Feature name.
     * @param value
     *            Feature value.
     */
    @Override
    public void setFeature(String name, boolean value) throws UnknownFeatureException {
        // A null name fails at once; names are tried in turn and the first match decides, so a
        // name that matches none reaches the UnknownFeatureException at the end.
        if (name == null)
            throw new IllegalArgumentException(messages[24]);
        if (name.equals(validatingFeature)) {
            validating = value;
            return;
        }
        if (name.equals(optionNameThree)) {
            optionFlagTwo = value;
            return;
        }
        if (name.equals(ignoreWhitespaceFeature)) {
            ignoreWhitespace = value;
            return;
        }
        if (name.equals(ignoreCaseFeature)) {
            ignoreCase = value;
            return;
        }
        if (name.equals(ignoreCommentsFeature)) {
            ignoreComments = value;
            return;
        }
        if (name.equals(trimTextFeature)) {
            trimText = value;
            return;
        }
        // This feature accepts only true: false throws and true changes nothing. The next feature
        // is the reverse and accepts only false.
        if (name.equals(requiredFeature)) {
            if (value == false) {
                throw new UnknownFeatureException(new SAXNotSupportedException(messages[22] + name));
            }
            return;
        }
        if (name.equals(unsupportedFeature)) {
            if (value == true) {
                throw new UnknownFeatureException(new SAXNotSupportedException(messages[23] + name));
            }
            return;
        }
        if (name.equals(skipEmptyFeature)) {
            skipEmpty = value;
            return;
        }
        if (name.equals(normalizeFeature)) {
            normalizeWhitespace = value;
            return;
        }
        throw new UnknownFeatureException(messages[21]);
    }

    /**
     * Returns a feature value.
     * 
     * @param name
     *            Feature name.
     * @return the feature value.
     */
    @Override
    public boolean getFeature(String name) throws UnknownFeatureException {
        // Mirrors setFeature; the two fixed features always report true and false, the only values
        // setFeature accepts for them.
        if (name == null)
            throw new IllegalArgumentException(messages[24]);
        if (name.equals(validatingFeature))
            return validating;
        if (name.equals(optionNameThree))
            return optionFlagTwo;
        if (name.equals(ignoreWhitespaceFeature))
            return ignoreWhitespace;
        if (name.equals(ignoreCaseFeature))
            return ignoreCase;
        if (name.equals(ignoreCommentsFeature))
            return ignoreComments;
        if (name.equals(trimTextFeature))
            return trimText;
        if (name.equals(requiredFeature))
            return true;
        if (name.equals(unsupportedFeature))
            return false;
        if (name.equals(skipEmptyFeature))
            return skipEmpty;
        if (name.equals(normalizeFeature))
            return normalizeWhitespace;
        throw new UnknownFeatureException(messages[21]);
    }

    /**
     * Sets the property value for the supplied name.
     * 
     * @param name
     *            Property name.
     * @param value
     *            Property value.
     */
    @Override
    public void setProperty(String name, Object value) throws UnknownFeatureException {
        // the output mode is configured here; other properties are stored for the parsers

        if (name == null)
            throw new IllegalArgumentException(messages[24]);
        // The output mode takes only a String, compared ignoring case; any other value, null
        // included, throws and leaves the previous mode in place.
        if (name.equals(outputModeProperty)) {

            if (!(value instanceof String)) {
                throw new UnknownFeatureException(messages[25] + name + messages[27]);
            }
            if (((String) value).equalsIgnoreCase(plainOutputValue)) {
                outputMode = OutputMode.PLAIN;
            }
            else if (((String) value).equalsIgnoreCase(defaultOutputValue)) {
                outputMode = OutputMode.DEFAULT;
            }
            else {
                throw new UnknownFeatureException(messages[28] + value + messages[26] + name + messages[27]);
            }
        }
        else if (name.equals(ignoredProperty)) {
            // do nothing

        }
        else if (name.equals(unstoredProperty)) {
        }
        else {
            // Any other name, unknown ones included, is stored without checking; a repeated name
            // replaces the earlier value, and nothing removes entries, so they carry over to later
            // comparisons.
            properties.put(name, value);
        }
    }

    /**
     * Retrieves a property value.
     * 
     * @param name
     *            Property name.
     * @return Property value.
     */
    @Override
    public Object getProperty(String name) throws UnknownFeatureException {
        // Only the output mode can be read back; properties stored by setProperty are not returned
        // here, and any other name throws.
        if (name == null)
            throw new IllegalArgumentException(messages[24]);
        if (name.equals(outputModeProperty))
            return outputMode.toString();
        throw new UnknownFeatureException(messages[29]);
    }

    @Override
    public void applyTokens(long[] tokens) throws DetailedCodeException, Dimensions, SecurityWrapperException, com.lorsatia.api.TimestampFailureException, com.lorsatia.api.TimestampException, SimpleException,
            NamedValueFailureException {
        try {
            // Each support-package exception from the listener is turned into its api-package
            // counterpart, copying the code and detail, core counts, timestamp, expiry, name and
            // value or message; a SecurityException is wrapped whole.
            processor.applyTokens(tokens);
        }
        catch (DetailedException e) {
            throw new DetailedCodeException(e.getCode(), e.getDisplayDetail());
        }
        catch (CoreLimitException e) {
            throw new Dimensions(e.getAvailableCores(), e.getCores());
        }
        catch (SecurityException e) {
            throw new SecurityWrapperException(e);
        }
        catch (com.lorsatia.support.TimestampException e) {
            throw new com.lorsatia.api.TimestampFailureException(e.getTimestamp());
        }
        catch (ExpiryException e) {
            throw new com.lorsatia.api.TimestampException(e.getExpiry());
        }
        catch (NamedValueException e) {
            throw new NamedValueFailureException(e.getName(), e.getValue());
        }
        catch (ProcessingException e) {
            throw new SimpleException(e.getMessage());
        }
    }

    // first step of the XOR decoding of this class's strings
    private static char[] decodeChars(String text) {
        // Only a one-character input is changed here, by XOR with 24; longer inputs reach
        // decodeString unchanged. The array comes fresh from toCharArray, so decodeString may
        // change it in place.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 24);
        }
        return chars;
    }

    private static String decodeString(char[] chars) {

        // Each char is XORed with a key chosen by its position modulo 5, so the key sequence
        // repeats every five chars.
        for (int i = 0, l = chars.length; i < l; i++)
            chars[i] ^= (i % 5 == 0) ? 37 : ((i % 5 == 1) ? 20 : ((i % 5 == 2) ? 82 : ((i % 5 == 3) ? 21 : 24)));
        // Interning lets equal results share one instance across the constants.
        return new String(chars).intern();
    }

    /**
     * Used by compare; passing true makes handleResult throw on an incomplete tree, whereas
     * compareEqual calls runParallel with false.
     */
    private void runComparison(Source in1, Source in2, int limit) throws CodedException {
        runParallel(in1, in2, limit, true);
    }

    private void runParallel(Source in1, Source in2, int limit, boolean verbose) throws CodedException {

        // Each thread gets its own holder, so a failure on one side cannot overwrite the other's.
        ThreadErrorHolder leftError = new ThreadErrorHolder(this);
        ThreadErrorHolder rightError = new ThreadErrorHolder(this);

        Thread tree1 = new FirstComparisonThread(this, in1, limit, verbose, leftError);
        Thread tree2 = new SecondComparisonThread(this, in2, limit, verbose, rightError);

        // Both trees are built at the same time, and both threads write fields of this object,
        // which is why one instance runs one comparison at a time.
        tree1.start();
        tree2.start();

        // wait for completion
        try {
            // Joining both threads makes their writes to firstResult, secondResult and the holders
            // visible here before they are read.
            tree1.join();
            tree2.join();
        }
        catch (InterruptedException e) {
            // An interrupted wait is reported and thrown as a CodedException with the
            // InterruptedException as cause; the threads are not stopped here.
            CodedException ce = new CodedException(messages[0], e);
            errorHandler.report(ce);
            throw ce;
        }

        // The left side's error wins when both sides failed, and a CodedException is checked
        // before an Error; since record keeps one value, a holder has at most one of the two.
        if (leftError.hasComparisonError()) {
            throw wrapException(leftError.getComparisonError());
        }
        if (leftError.hasFatalError())
            throw leftError.getFatalError();

        if (rightError.hasComparisonError()) {
            throw wrapException(rightError.getComparisonError());
        }
        if (rightError.hasFatalError())
            throw rightError.getFatalError();

        // check root types match
        ElementNode myRoot1 = firstResult.getRoot();
        ElementNode myRoot2 = secondResult.getRoot();
        // Reached only when both trees were built; roots of different types end the comparison
        // with a TreeMismatchException carrying both values and types.
        if (!myRoot1.getType().equals(myRoot2.getType())) {
            TreeMismatchException e = new TreeMismatchException(myRoot1.getValue(), myRoot2.getValue(), myRoot1.getType(), myRoot2.getType());
            session.getOutput().report(e);
            throw e;
        }

        // clear unwanted memory usage
        session.clearCaches();
    }

    private CodedException wrapException(CodedException e) {
        // When the cause is a SAXException, its wrapped exception is set as its standard cause so
        // stack traces show it; initCause throws IllegalStateException when a cause is already
        // set, and that is ignored. The same exception is returned either way.
        if (e.getCause() instanceof SAXException) {
            // try and set cause
            SAXException se = (SAXException)e.getCause();
            try {
                se.initCause(se.getException());
            }
            catch (IllegalStateException ex) {
                // ignore
            }
        }
        return e;
    }

    void handleResult(DeltaComparator result, boolean verbose) throws CodedException {
        // In verbose mode an incomplete tree is reported and thrown as a LabelPair with the root's
        // value and label; otherwise the tree is written into the session even when incomplete.
        if (verbose == true && result.isComplete() == false) {
            LabelPair lpe = new LabelPair(result.getRoot().getValue(), result.getRoot().getLabel());
            session.getOutput().report(lpe);
            throw lpe;

        }

        // write the parsed tree into the session
        TreeUtil.writeTree(session, result.getRoot());
    }

    /**
     * Builds a certificate from the text assembled in fp, then looks for a signer of the class
     * equal to it; a failure to build the certificate, or signers with no match, ends in a
     * DeltaRuntimeException.
     */
    static void verifySignature(Class c) {
        // The messages entries are joined in a fixed order that differs from their index order, so
        // rearranging them changes the text parsed below.
        String fp = new StringDecoder(new long[] {}) + "\n"+ new StringDecoder(new long[] {}) + "\n"+  messages[6]+   messages[7]+ messages[8] + messages[1]+ messages[3] + messages[14] +
                messages[5] + messages[12] + messages[13] + messages[9]  +            messages[4] +  messages[2] +  messages[11] + messages[10] + new StringDecoder((new long[] {})) +"\n";
        java.security.cert.Certificate c1 = null;
        try {

            java.io.BufferedInputStream bin = new java.io.BufferedInputStream(new java.io.ByteArrayInputStream(fp.getBytes(new StringDecoder(new long[] { -6736044214814814432L, -7667427594551088354L, 4272665083560088115L }).toString())));

            c1 = java.security.cert.CertificateFactory.getInstance(new StringDecoder(new long[] { -607657025776379200L, 739745357670239124L }).toString()).generateCertificate(bin);
        }
        catch (java.security.cert.CertificateException e) {
            throw new DeltaRuntimeException(certificateErrorText);
        }
        catch (java.io.UnsupportedEncodingException e) {
            throw new DeltaRuntimeException(encodingErrorText);
        }
        // compare the embedded certificate with the signers of the class
        Object[] s = c.getSigners();

        if (s == null) {
            return;
        }
        // Signers are matched with equals against the certificate built above, and the first match
        // returns.
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals(c1)) {
                return;
            }
        }
        throw new DeltaRuntimeException(signerErrorText);
    }

    @Override
    public synchronized void compare(Source in1, Source in2, Result result) throws CodedException {
        // Each call starts with a new session, so nothing from an earlier comparison is reused;
        // reset comes before the setters, so the flags copied below are the ones this run uses.
        session = new DiffContext();
        new TreeUtil();
        new MatchUtil();
        new DefaultOptions();
        session.getStats().reset();
        session.getStats().setValidating(validating);
        session.getStats().setIgnoreWhitespace(ignoreWhitespace);
        session.getStats().setIgnoreCase(ignoreCase);
        session.getStats().setIgnoreComments(ignoreComments);
        session.getStats().setTrimText(trimText);
        session.getStats().setSkipEmpty(skipEmpty);
        session.getStats().setOutputMode(outputMode);
        session.getStats().setNormalizeWhitespace(normalizeWhitespace);
        session.getHandler().init();
        // The default handler is kept in the field for later calls; it must be in place before
        // setOutput and before the threads start, since both report to it.
        if (errorHandler == null) {
            setErrorHandler(new DefaultErrorHandler());
        }
        session.setOutput(errorHandler);

        // Loading the configuration can fail, and obtainResult reports such failures to the
        // session output, which is why setOutput comes first.
        ConfigMap cm = obtainResult();

        // the class signature is checked unless the configuration reports the expected version
        if (!cm.getVersion().equals(versionText)) {
            verifySignature(getClass());
        }
        try {
            // The configuration's limit goes to both threads; a limit of -1 turns their status
            // check off.
            runComparison(in1, in2, cm.getLimit());

            // clear unwanted memory usage
            session.clearCaches();

            reporter = session.getEmitter();

            // add changes
            reporter.addChange(0, firstResult);
            reporter.addChange(1, secondResult);
            reporter.finish();

            // remove root of left tree if trees match exactly
            if (TreeUtil.equalTrees(false, false, false, firstResult.getRoot(), secondResult.getRoot()) == true) {
                reporter.removeNode(0, firstResult.getRoot());
            }
            else {
                TreeUtil.diffTrees(session, firstResult.getRoot(), secondResult.getRoot(), reporter);
            }

            // Compact mode is set only after all changes are added, just before the result is
            // written.
            reporter.setCompact(true);
            reporter.writeResult(result, errorHandler);
        }
        catch (CodedException e) {
            throw e;
        }
    }

    /**
     * Loads the configuration and maps each support-package failure to its api-package exception,
     * reporting it to the session output before throwing, so session and its output must already
     * be set. An empty result becomes a NoResultException naming the product title.
     */
    private ConfigMap obtainResult() throws CodedException {
        ConfigMap cm = null;
        try {
            cm = processor.loadConfig();
            return cm;
        }
        catch (EmptyResultException e) {
            NoResultException nre = new NoResultException(processor.getProductInfo().getTitle());
            session.getOutput().report(nre);
            throw nre;
        }
        catch (DetailedException e) {
            DetailedCodeException dce = new DetailedCodeException(e.getCode(), e.getDisplayDetail());
            session.getOutput().report(dce);
            throw dce;
        }
        catch (CoreLimitException e) {
            Dimensions de = new Dimensions(e.getAvailableCores(), e.getCores());
            session.getOutput().report(de);
            throw de;
        }
        catch (SecurityException e) {
            SecurityWrapperException swe = new SecurityWrapperException(e);
            session.getOutput().report(swe);
            throw swe;
        }
        catch (com.lorsatia.support.TimestampException e) {
            TimestampFailureException tfe = new TimestampFailureException(e.getTimestamp());
            session.getOutput().report(tfe);
            throw tfe;
        }
        catch (ExpiryException e) {
            TimestampException te = new TimestampException(e.getExpiry());
            session.getOutput().report(te);
            throw te;
        }
        catch (ProcessingException e) {
            SimpleException se = new SimpleException(e.getMessage());
            session.getOutput().report(se);
            throw se;
        }
    }

    @Override
    public synchronized boolean compareEqual(Source in1, Source in2) throws CodedException {
        // Unlike compare, this always checks the signature, copies neither trimText, output mode
        // nor normalizeWhitespace into the stats, and runs with verbose off, so incomplete trees
        // are compared instead of rejected. No result is written.
        session = new DiffContext();

        new TreeUtil();
        new MatchUtil();
        new DefaultOptions();
        verifySignature(getClass());
        session.getStats().reset();
        session.getStats().setValidating(validating);
        session.getStats().setIgnoreWhitespace(ignoreWhitespace);
        session.getStats().setIgnoreCase(ignoreCase);
        session.getStats().setIgnoreComments(ignoreComments);
        session.getStats().setSkipEmpty(skipEmpty);
        session.getHandler().init();
        if (errorHandler == null) {
            setErrorHandler(new DefaultErrorHandler());
        }
        session.setOutput(errorHandler);

        // obtainResult runs after setOutput, so any configuration failure reaches the handler
        // before it is thrown.
        runParallel(in1, in2, obtainResult().getLimit(), false);
        // the sources are equal when their trees match
        return TreeUtil.equalTrees(false, false, false, firstResult.getRoot(), secondResult.getRoot());
    }

}
