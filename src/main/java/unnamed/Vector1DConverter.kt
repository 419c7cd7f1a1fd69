/*
 * Two-way conversion between Double values and FloatVector, built from the Double converter
 * factory.
 */
package unnamed

object Vector1DConverter :
    TwoWayVectorConverter<Double, FloatVector>(
        ConverterFactory.of(Double.Companion)
    )
