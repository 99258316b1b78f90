/*
 * Runs ExcelService in read, write and update modes against workbooks in a temporary folder that
 * serves as the application root. Each case builds the service from an XML descriptor and passes
 * inputs as request parameters under the component id "xl". It then checks the per-cell arrays
 * (<id>Array), their cell codes (<id>_codes) and, for writes, the saved workbook itself.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call gets a fresh service and context, so nothing carries over between runs except
	 * files and the blobs handed in as parameters.
	 */
	private Object run(RTXManager manager, String descr, Map<String, Object> params) throws Exception {
		ExcelService service = new ExcelService("xl", manager, DocumentHelper.parseText(descr).getRootElement());
		NavigationContext context = new DefaultNavigationContext(manager, params, new ScopedContext());
		return service.execute(context);
	}

	@Test
	public void readsCellsOfAGivenWorkbook() throws Exception {
		// Items has a header in the first row and two names below it. Prices leaves its first row
		// empty, holds 2.5 in B2 and has a formula doubling it in B3.
		Workbook book = new HSSFWorkbook();
		Sheet items = book.createSheet("Items");
		items.createRow(0).createCell(0).setCellValue("Name");
		items.createRow(1).createCell(0).setCellValue("pen");
		items.createRow(2).createCell(0).setCellValue("ink");
		Sheet prices = book.createSheet("Prices");
		prices.createRow(1).createCell(1).setCellValue(2.5);
		prices.createRow(2).createCell(1).setCellFormula("B2*2");
		OutputStream out = new FileOutputStream(new File(folder.getRoot(), "book.xls"));
		book.write(out);
		out.close();

		// rows='2:' is 1-based and open-ended, so reading starts below the header and ends after
		// the last filled row. sheet='2' picks the second sheet by position rather than by name.
		HybridComponentBean bean = (HybridComponentBean) run(new RTXManager(folder.getRoot()),
				"<ExcelService><Mode>read</Mode><SourceType>static</SourceType><StaticURL>book.xls</StaticURL>"
						+ "<CellInfo id='names' column='A' rows='2:' sheet='Items' type='string'/>"
						+ "<CellInfo id='prices' sheet='2' column='B' rows='2:3' type='decimal'/></ExcelService>",
				new HashMap<String, Object>());
		assertArrayEquals(new Object[] { "pen", "ink" }, (Object[]) bean.get("namesArray"));
		// The formula cell is read as its evaluated value, 5.0. BigDecimal.equals compares scale,
		// so the expected value must be written as "5.0".
		assertArrayEquals(new Object[] { new BigDecimal("2.5"), new BigDecimal("5.0") }, (Object[]) bean.get("pricesArray"));
		// codes of the second sheet name it (1-based), so they can be read back
		assertArrayEquals(new Object[] { "'2'!B2", "'2'!B3" }, (Object[]) bean.get("prices_codes"));
	}

	@Test
	public void writesANewWorkbookAndUpdatesIt() throws Exception {
		RTXManager manager = new RTXManager(folder.getRoot());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("xl.qty", new String[] { "1.25", "2.5" });
		params.put("xl.label", new String[] { "a", "b" });
		// Inputs arrive as strings under xl.<id>. The label column takes its header text from
		// columnName, and the qty cells get the 0.00 number format.
		HybridComponentBean bean = (HybridComponentBean) run(manager,
				"<ExcelService><Mode>write</Mode><Format>xlsx</Format>" // no SourceType: Write mode needs none
						+ "<SaveExcel>true</SaveExcel><CellInfo id='label' column='A' rows='2:' useNameAsHeader='true'"
						+ " columnName='Label'/><CellInfo id='qty' column='B' rows='2:' type='decimal'"
						+ " dataFormat='0.00'/></ExcelService>", params);
		// The returned array holds the inputs as given, not converted to decimals, while the codes
		// show that the values land in B2 and B3.
		assertArrayEquals(new Object[] { "1.25", "2.5" }, (Object[]) bean.get("qtyArray"));
		assertArrayEquals(new Object[] { "B2", "B3" }, (Object[]) bean.get("qty_codes"));
		Blob excel = (Blob) bean.get("excel");
		// The saved blob is named after the component id and the format.
		assertEquals("xl.xlsx", excel.getName());
		InputStream in = excel.getInputStream();
		Workbook saved = WorkbookFactory.create(in);
		in.close();
		assertEquals("Label", saved.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		// Because it is typed as decimal, the value is stored as a number rather than text, so a
		// formula can sum it later.
		assertEquals(CellType.NUMERIC, saved.getSheetAt(0).getRow(2).getCell(1).getCellTypeEnum());
		assertEquals("0.00", saved.getSheetAt(0).getRow(2).getCell(1).getCellStyle().getDataFormatString());

		// update: a formula over the written numbers, read back
		params = new HashMap<String, Object>();
		params.put("xl.blob", excel);
		// B5 is listed before B4, yet the output cell is read after all inputs are set: 1.25 + 2.5
		// + 10 = 13.75.
		params.put("xl.cellCodes", new String[] { "B5", "B4" });
		params.put("xl.cellValues", new String[] { "=SUM(B2:B4)", "10" });
		params.put("xl.outCellCodes", new String[] { "B5" });
		bean = (HybridComponentBean) run(manager, "<ExcelService><Mode>update</Mode><Format>xlsx</Format>"
				+ "<SourceType>blob</SourceType><CellInfo id='qty' column='B' rows='2:4' type='decimal'/></ExcelService>",
				params);
		// Output cells come back as Double. The configured qty cells over rows 2 to 4 now include
		// the 10 written to B4, read as BigDecimal 10.0.
		assertArrayEquals(new Object[] { Double.valueOf(13.75) }, (Object[]) bean.get("cellValues"));
		assertArrayEquals(new Object[] { new BigDecimal("1.25"), new BigDecimal("2.5"), new BigDecimal("10.0") },
				(Object[]) bean.get("qtyArray"));
	}

	@Test
	public void writesUnderAHeaderOneRowPerValue() throws Exception {
		File book = new File(folder.getRoot(), "h.xls");
		Workbook workbook = new HSSFWorkbook();
		// The header text Qty sits in C1.
		workbook.createSheet().createRow(0).createCell(2).setCellValue("Qty");
		OutputStream out = new FileOutputStream(book);
		workbook.write(out);
		out.close();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("xl.qty", new String[] { "3", "4" });
		// With UseHeader the column is found by its header text instead of a letter. rows='3:'
		// with two inputs gives one row per value, C3 and C4.
		HybridComponentBean bean = (HybridComponentBean) run(new RTXManager(folder.getRoot()),
				"<ExcelService><Mode>update</Mode><SourceType>static</SourceType><StaticURL>h.xls</StaticURL>"
						+ "<UseHeader>true</UseHeader><CellInfo id='qty' columnName='Qty' rows='3:' type='integer'/></ExcelService>",
				params);
		assertArrayEquals(new Object[] { "C3", "C4" }, (Object[]) bean.get("qty_codes"));
		// type='integer' converts the strings "3" and "4" to Integer.
		assertArrayEquals(new Object[] { Integer.valueOf(3), Integer.valueOf(4) }, (Object[]) bean.get("qtyArray"));
	}
}
