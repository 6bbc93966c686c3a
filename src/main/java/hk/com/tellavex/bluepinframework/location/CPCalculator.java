/*
 * Estimates a position from three or more beacons by least-squares multilateration on their
 * coordinates and tuned distances, using Jama for the matrix work; each case it cannot solve
 * returns (0, 0).
 */
package hk.com.tellavex.bluepinframework.location;

import Jama.Matrix;

import hk.com.tellavex.bluepinframework.utility.PointD;

import java.util.List;

public class CPCalculator {


    /**
     * 少於3個beacon, 或全部在同一直線上, 返回 0,0
     */
    public PointD calculate_coordinates(List<Beacon> neighbours) {

        if (neighbours.size() < 3) {
            return new PointD(0, 0);
        }

        // same x
        boolean sameX = true;
        // same y
        boolean sameY = true;

        // Compares neighbouring pairs: sameX stays true only if every beacon shares one X, and
        // likewise for Y.
        for (int i = 0; i < neighbours.size() - 1; i++) {
            // same x
            if (neighbours.get(i).getCoordinateX() != neighbours.get(i + 1).getCoordinateX()) {
                if (sameX) {
                    sameX = false;
                }
            }
            // same y
            if (neighbours.get(i).getCoordinateY() != neighbours.get(i + 1).getCoordinateY()) {
                if (sameY) {
                    sameY = false;
                }
            }
        }

        if (!sameX && !sameY) {

            double matrix_A[][] = new double[neighbours.size()][3];
            double matrix_b[][] = new double[neighbours.size()][1];
            for (int i = 0; i < neighbours.size(); i++) {

                // Each row encodes (X - x)² + (Y - y)² = d² rearranged as x·X + y·Y - 0.5·K =
                // 0.5·(x² + y² - d²), with K = X² + Y² as a third unknown. The 0.5 on the right is
                // applied to b below, and each d is tuned against the first beacon.
                matrix_A[i][0] = neighbours.get(i).getCoordinateX();
                matrix_A[i][1] = neighbours.get(i).getCoordinateY();
                matrix_A[i][2] = -0.5;

                matrix_b[i][0] = Math.pow(neighbours.get(i).getCoordinateX(), 2) +
                        Math.pow(neighbours.get(i).getCoordinateY(), 2) -
                        Math.pow(neighbours.get(i).getTunedDistance(neighbours.get(0)), 2);
            }
            Matrix A = new Matrix(matrix_A);
            Matrix b = new Matrix(matrix_b).times(0.5);
            Matrix matrix_AT_A = A.transpose().times(A);

            // inverse
            if (matrix_AT_A.rank() == 3) {
                // Rank 3 also rules out beacons on a slanted line, because their x and y columns
                // then depend on the constant column.
                Matrix matrix_AT_A_inverse = matrix_AT_A.inverse();
                Matrix matrix_result = matrix_AT_A_inverse.times(A.transpose()).times(b);
                // The 3×1 normal-equation solution holds X, Y and the estimate of K, in that
                // order.
                return new PointD(matrix_result.getArray());
            } else {
                return new PointD(0, 0);
            }

        } else {

            return new PointD(0, 0);
        }


    }

}
