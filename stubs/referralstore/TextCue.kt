// Stand-in for Media3's Cue and Cue.Builder (textsub copy), built only by kind 10 of the merged class
// app.share.ReferralStore: the same types as the mediacue copy.
package textsub

typealias TextCue = mediacue.MediaCue
typealias TextCueBuilder = mediacue.MediaCueBuilder
