/*
 * Unit checks of three helpers on their own: rounding a value by its uncertainty, converting an
 * air wavenumber to vacuum, and failure of the Cholesky solver on a matrix that is not positive
 * definite.
 */
package com.m_v.lopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RulesTest {

	@Test
	public void valuesAreRoundedByTheirUncertainty() {
		assertEquals("1234.568", Level.round(1234.56789, 0.0234));
		assertEquals("0.023", Level.roundUncert(0.0234));
		assertEquals("1234.57", Level.round(1234.56789, 0.0267));
		assertEquals("0.03", Level.roundUncert(0.0267));
		assertEquals("1230", Level.round(1234.56789, 26.7));
		assertEquals("1234.56789", Level.round(1234.56789, 0));
	}

	@Test
	public void airWavelengthIsTurnedIntoVacuumWavenumber() {
		// 5000 A in standard air, by the formula of Peck and Reeder.
		assertEquals(19994.422445, Line.airToVacuum(1e8 / 5000), 1e-4);
	}

	@Test
	public void singularMatrixIsNotSolved() throws Exception {
		// Elimination gives pivots 2 and 1.5, then 0 - 1/1.5 < 0 for the third row, so the
		// factorization fails there; solve must then throw rather than return a result.
		CholeskyMatrix matrix = new CholeskyMatrix(new double[][] {{2, -1, 0}, {-1, 2, -1}, {0, -1, 0}}, new double[] {1, 0, 1});
		assertEquals(Matrix.ErrorCodes.NON_SPD, matrix.errorCode);
		assertEquals(2, matrix.errLineNum());
		assertThrows(Commons.ApplicationException.class, matrix::solve);
	}
}
