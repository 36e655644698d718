package de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc;

/**
 * A token of a context form (&lt;token form count/&gt; in the morphology DTD). Context forms are
 * not processed yet (see DonatusContextForm), so it has no members.
 */
public class DonatusToken {
}
