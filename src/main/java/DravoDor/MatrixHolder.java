/*
 * Marker subtype holding a two-dimensional String matrix, readable in the package through
 * getMatrix.
 */
package DravoDor;

public class MatrixHolder extends Marker
{
  private String[][] matrix;
  String[][] getMatrix()
  {
    return matrix;
  }
}
