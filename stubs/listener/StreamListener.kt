// Stand-in for Firestore's stream state listener; no registry serves it under this name. The
// callers only hand it along, so it declares nothing.
package listener

interface StreamListener
