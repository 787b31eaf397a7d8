// Stand-in for the afinal image loader's FinalBitmap (not on Maven Central): TestAztActivty only declares a field of this type.
package net.tsz.afinal; public class FinalBitmap {}
