package com.m_v.lopt;

/**
 * A symmetric positive definite matrix (the normal matrix of a weighted least-squares fit),
 * solved through its L*Lt (Cholesky) decomposition.
 */
public class CholeskyMatrix extends Matrix {

	/**
	 * A pivot of the scaled matrix below this counts as zero.
	 */
	private static final double MIN_PIVOT = 1e-12;

	CholeskyMatrix(double[][] matrix, double[] vector) throws Commons.ApplicationException {
		super(matrix, vector);
	}

	/**
	 * Scales rows and columns by 1/sqrt of the diagonal, so the matrix stays symmetric and its
	 * diagonal becomes 1.
	 */
	@Override
	public void scale() {
		scaleRow = new double[size];
		for (int i = 0; i < size; i++)
			scaleRow[i] = matrix[i][i] > 0 ? 1 / Math.sqrt(matrix[i][i]) : 1;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++)
				matrix[i][j] *= scaleRow[i] * scaleRow[j];
			if (vector != null)
				vector[i] *= scaleRow[i];
		}
	}

	@Override
	public void decompose() {
		lMatrix = new double[size][size];
		// Only the lower triangle is read below, so symmetry is checked first, to a relative
		// tolerance of 1e-12.
		for (int i = 0; i < size; i++)
			for (int j = 0; j < i; j++)
				if (Math.abs(matrix[i][j] - matrix[j][i]) > 1e-12 * (Math.abs(matrix[i][j]) + Math.abs(matrix[j][i]))) {
					errorCode = ErrorCodes.ASYMMETRIC;
					errLineNum = i;
					return;
				}
		for (int j = 0; j < size; j++) {
			double[] rm = new double[j + 1];
			rm[0] = matrix[j][j];
			for (int k = 0; k < j; k++)
				rm[k + 1] = -lMatrix[j][k] * lMatrix[j][k];
			double pivot = Levels.kohanSum(rm);
			// Written as a negated comparison so that a NaN pivot is rejected as well; the failing
			// row goes to errLineNum.
			if (!(pivot > MIN_PIVOT)) {
				errorCode = ErrorCodes.NON_SPD;
				errLineNum = j;
				return;
			}
			lMatrix[j][j] = Math.sqrt(pivot);
			for (int i = j + 1; i < size; i++) {
				rm[0] = matrix[i][j];
				for (int k = 0; k < j; k++)
					rm[k + 1] = -lMatrix[i][k] * lMatrix[j][k];
				lMatrix[i][j] = Levels.kohanSum(rm) / lMatrix[j][j];
			}
		}
	}

	@Override
	public int errLineNum() {
		return errLineNum;
	}

	/**
	 * Solves L*Lt*y = b for a right-hand side already scaled, in place.
	 */
	private void solveScaled(double[] b) {
		for (int i = 0; i < size; i++) {
			double sum = b[i];
			for (int k = 0; k < i; k++)
				sum -= lMatrix[i][k] * b[k];
			b[i] = sum / lMatrix[i][i];
		}
		for (int i = size - 1; i >= 0; i--) {
			double sum = b[i];
			for (int k = i + 1; k < size; k++)
				sum -= lMatrix[k][i] * b[k];
			b[i] = sum / lMatrix[i][i];
		}
	}

	private void checkDecomposed() throws Commons.ApplicationException {
		if (errorCode != ErrorCodes.OK)
			throw new Commons.ApplicationException("The matrix can't be solved: " + errorCode + " at row " + errLineNum);
	}

	@Override
	public double[] solve() throws Commons.ApplicationException {
		checkDecomposed();
		solution = vector.clone();
		solveScaled(solution);
		// The scaled system is (S*A*S)*(S^-1*x) = S*b, so x is S times the solved y. For example,
		// a diagonal of 4 gives the factor 0.5 on the way in and again on the way out.
		for (int i = 0; i < size; i++)
			solution[i] *= scaleRow[i];
		return solution;
	}

	/**
	 * Solves A*X = rhs, each column of rhs a right-hand side.
	 */
	@Override
	public double[][] solve(double[][] rhsMatrix) throws Commons.ApplicationException {
		checkDecomposed();
		int columns = rhsMatrix.length == 0 ? 0 : rhsMatrix[0].length;
		double[][] result = new double[size][columns];
		double[] b = new double[size];
		for (int c = 0; c < columns; c++) {
			for (int i = 0; i < size; i++)
				b[i] = rhsMatrix[i][c] * scaleRow[i];
			solveScaled(b);
			for (int i = 0; i < size; i++)
				result[i][c] = b[i] * scaleRow[i];
		}
		return result;
	}
}
