// Stand-in for the platform class com.cyderex.rtx.excel.WorkbookFactory.
package com.cyderex.rtx.excel;

import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Creates POI workbooks: empty .xls or .xlsx ones, or one read from a stream of either format.
 */
public final class WorkbookFactory {

	private WorkbookFactory() {
	}

	public static Workbook createXLSWorkbook() {
		return new HSSFWorkbook();
	}

	public static Workbook createXLSXWorkbook() {
		return new XSSFWorkbook();
	}

	public static Workbook create(InputStream input) throws Exception {
		return org.apache.poi.ss.usermodel.WorkbookFactory.create(input);
	}
}
