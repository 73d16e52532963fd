package com.m_v.lopt;

/**
 * Subclasses supply the decomposition, scaling and solving; this base class only validates shapes,
 * keeps copies of the input and derives residuals and the inverse from solve().
 */
public abstract class Matrix {

	/**
	 * Internal matrix representation
	 */
	protected double[][] matrix;
	protected double[][] lMatrix;
	
	/*
	 * Vector respective to the matrix.
	 */
	protected double[] vector;

	/**
	 * Solution vector
	 */
	protected double[] solution;
	
	/**
	 * Row scaling factors, to be used in scale()
	 */
	protected double[] scaleRow;
	
	/**
	 * The size of the matrix
	 */
	protected int size;
	protected enum ErrorCodes {
		OK,
		ASYMMETRIC,
		NON_SPD,
		NOT_INVERTIBLE
	}
	protected ErrorCodes errorCode=ErrorCodes.OK;
	protected int errLineNum;
	private double[][] identityMatrix;
	private double[][] inversion;

	/**
	 * Copies the square matrix and the vector of right parts,
	 * then scales and decomposes the matrix.
	 * @param matrix
	 * @param vector
	 * @throws Commons.ApplicationException
	 */
	Matrix(double[][] matrix, double[] vector) throws Commons.ApplicationException {
		this.size=matrix.length;

		this.matrix=new double[size][];
		
		for (int i=0;i<size;i++) {
			if (matrix[i].length!=size)
				throw new Commons.ApplicationException("Can't operate on non-square matrices");
			// Rows are cloned so scale() and decompose() can modify this copy without touching the
			// caller's array, while sourceMatrix keeps the caller's reference.
			this.matrix[i]=matrix[i].clone();
		}
		this.sourceMatrix=matrix;
		if (vector!=null && vector.length!=size)
			throw new Commons.ApplicationException("The length of the vector must be equal to the size of the matrix");
		this.sourceVector=vector;
		this.vector=vector==null ? null : vector.clone();		

		// Scaling must precede decomposition because decompose() works on the scaled matrix held
		// in this.matrix.
		scale();
		decompose();
	}
/**
 * Replaces the matrix and the vector with new data of the same size
 * and discards the previous solution and inversion.
 */
	public void setData(double[][] matrix, double[] vector) throws Commons.ApplicationException {
		final int size=matrix.length;
		if (size!=this.size)
			throw new Commons.ApplicationException("New data size does not fit the matrix size");

		this.sourceMatrix=matrix;
		this.matrix=new double[size][];
		for (int i=0;i<size;i++) {
			if (matrix[i].length!=size)
				throw new Commons.ApplicationException("Can't operate on non-square matrices");
			this.matrix[i]=matrix[i].clone();
		}
		if (vector!=null && vector.length!=size)
			throw new Commons.ApplicationException("The length of the vector must be equal to the size of the matrix");
		this.sourceVector=vector;
		this.vector=vector==null ? null : vector.clone();
		// The old solution and inversion belong to the previous data, so they are cleared; scale()
		// and decompose() are not rerun here.
		solution=null;
		inversion=null;
	}

	/**
	 * decompose() performs matrix decomposition (LU or LLt etc)
	 */
	public abstract void decompose();

	/**
	 * solve() obtains a solution of the matrix with respect to
	 * the vector of right parts (b)
	 * @return
	 * @throws Commons.ApplicationException
	 */
	public abstract double[] solve() throws Commons.ApplicationException;
	/**
	 * Obtains a solution with respect to a RHS matrix passed
	 * as an argument.
	 * @param rhsMatrix
	 * @return
	 * @throws Commons.ApplicationException
	 */
	public abstract double[][] solve(double[][] rhsMatrix) throws Commons.ApplicationException;
	public abstract void scale();
	public int errLineNum() {
		return 0;
	}

	public double[][] getMatrix() {
		return matrix;
	}
	public double[] getVector() {
		return vector;
	}
	public void setVector(double[] vector) throws Commons.ApplicationException {
		// Fails with a NullPointerException when the solver was built without a vector. The new
		// array is stored without copying, so later changes by the caller are seen here.
		if (vector.length!=this.vector.length)
			throw new Commons.ApplicationException("Can't set a vector for a solver of a differnt size");
		this.vector=vector;
	}
	public static double maxOfVector(double[] v) {
		// An empty vector yields negative infinity.
		double max=Double.NEGATIVE_INFINITY;
		for (int i=0; i<v.length; i++) {
			max=Math.max(max, v[i]);
		}
		return max;
	}
	/**
	 * Finds residuals in a certain vector agains this matrix
	 * @param vector
	 * @return
	 * @throws Commons.ApplicationException 
	 */
	public double[] findResiduals(double[] vector, double[] solution) throws Commons.ApplicationException {
		if (vector.length!=this.size)
			throw new Commons.ApplicationException("Can't find residuals for a vector of a differnt size");
		if (solution==null)
			throw new Commons.ApplicationException("Can't find residuals for a non-solved matrix");
		double[] result=new double[size];
		for (int i=0; i<size; i++) {
			// Calculates the sum and puts to the result
			// Prepares a temp matrix with minus vcctor[i]
			// and dot-product of coeffs on the respective term.
			double[] rm=new double[vector.length+1];
			// The constant sits in the same array as the products so the Kahan-style sum cancels
			// it against them with compensation, giving A*x - b per row; e.g. row {2,3}, x={1,1},
			// b=5 gives terms {-5,2,3} and residual 0.
			rm[0]=-vector[i];
			for (int j=0; j<size; j++)
				rm[j+1]=sourceMatrix[i][j]*solution[j];
			// Sums the temp vector up and save to the respective
			// row of the result vector.
			result[i]=Levels.kohanSum(rm);
		}
		return result;
	}
	/**
	 * Finds residuals in a certain vector agains this matrix.
	 * A solution should be obtained beforehand.
	 * @param vector
	 * @return
	 * @throws Commons.ApplicationException 
	 */
	public double[] findResiduals(double[] vector) throws Commons.ApplicationException {
		return findResiduals(vector,solution);
	}
	private void fillIdentityMatrix() {
		identityMatrix=new double[size][];
		for (int i=0;i<size;i++) {
			identityMatrix[i]=new double[size]; // zeros
			identityMatrix[i][i]=1; // write unity where appropriate
		}
	}
	/**
	 * This method obtains an inverted matrix.
	 * @param invCheck
	 * @return
	 * @throws Commons.ApplicationException 
	 */
	public double[][] invert(boolean invCheck) throws Commons.ApplicationException {
		// The identity matrix is built once and reused, since size cannot change after
		// construction.
		if (identityMatrix==null)
			fillIdentityMatrix();
		inversion=solve(identityMatrix);
		return inversion;
	}
	/**
	 * Produces a deep copy of two-dimensional array
	 * @param twoDimArray
	 * @return
	 */
	static protected double[][] copy2d(double[][] twoDimArray) {
		double[][] result=new double[twoDimArray.length][];
		for (int i=0;i<twoDimArray.length;i++) {
			// Each row is cloned, so the copy shares no row arrays; jagged row lengths are kept.
			result[i]=twoDimArray[i].clone();
		}
		return result;
	}
	public double[][] getLMatrix(){
		return lMatrix;
	}
	protected double[] getPermutted(double[] source,int[] permute) throws Commons.ApplicationException
	{
		if (source.length!=permute.length)
			throw new Commons.ApplicationException("getPermuttedVector: lengths of vectors must be equal");
		double[] result=new double[source.length];
		for (int i=0;i<source.length;i++)
			result[i]=source[permute[i]];
		return result;
	}
	protected double[][] getPermutted(double[][] source,int[] permute) throws Commons.ApplicationException
	{
		if (source.length!=permute.length)
			throw new Commons.ApplicationException("getPermuttedVector: lengths of vectors must be equal");
		double[][] result=new double[source.length][];
		for (int i=0;i<source.length;i++)
			result[i]=source[permute[i]];
		return result;
	}
	private double[][] sourceMatrix;
	private double[] sourceVector;
}
