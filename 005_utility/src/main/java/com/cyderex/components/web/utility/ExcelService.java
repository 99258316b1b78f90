/*
 * Reads or writes columns of an Excel workbook for a view component, as set up by the descriptor's
 * Mode, Format, SourceType, StaticURL, CellInfo, outputFileName, SaveExcel and UseHeader children.
 * createResultBean gets the workbook from getWorkbook, or builds an empty one in WRITE mode. It
 * then runs processCellInfo for each CellInfo, applies the request's dynamic cell codes and
 * values, and in UPDATE mode reads the columns back. Next it reads any requested output cells and
 * may save the workbook as a session-scoped volatile blob. Request parameters are keyed by the
 * component id plus a suffix such as ".blob", ".url" or ".cellCodes", and getSheet resolves every
 * sheet by name or by 1-based position.
 */
package com.cyderex.components.web.utility;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobRepository;
import com.cyderex.data.blob.SerializableObject;
import com.cyderex.data.blob.VolatileResource;
import com.cyderex.data.blob.VolatileResourceBuilder;
import com.cyderex.data.model.Duration;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.excel.WorkbookFactory;
import com.cyderex.rtx.excel.WorkbookHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.net.DefaultHttpClientService;
import com.cyderex.rtx.net.HttpClientConfiguration;
import com.cyderex.rtx.net.HttpClientService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.dom4j.Element;

public class ExcelService extends AbstractViewComponentService
		implements OperationService {
	
	/**
	 * READ only reads columns into the bean, WRITE writes request values into cells, and UPDATE
	 * writes, then reads back, and needs an existing workbook.
	 */
	private enum Mode {READ, WRITE, UPDATE};
	/**
	 * Picks the kind of workbook created when there is no source, and whether "x" is appended to
	 * saved file names.
	 */
	private enum OutputFormat {XLS, XLSX};
	
	/**
	 * Types that getCellStyle gives a dataFormat property; ArrayUtils.contains matches them
	 * case-sensitively, while setCellValue compares types ignoring case.
	 */
	private final static String[] TYPES_WITH_DATA_FORMAT = {"date", "time", 
		 "timestamp", "integer", "float", "decimal", "number", "bigDecimal"};

	/**
	 * STATIC takes StaticURL, DYNAMIC takes the request value "<id>.url" and BLOB takes
	 * "<id>.blob"; a null source type makes getWorkbook return null, so WRITE starts from a new
	 * workbook.
	 */
	private enum SourceType {STATIC, DYNAMIC, BLOB}

	private final Mode mode;
	private final OutputFormat format;
	private final String staticUrl;
	private final SourceType sourceType;
	/**
	 * One element per column to read or write; its attributes (id, name, sheet, column,
	 * columnName, rows, type and style options) drive processCellInfo and getCellStyle.
	 */
	private final List<Element> cellInfos;
	private final String outputFileName;
	private final boolean useHeader;
	private final boolean saveExcel;

	public ExcelService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);

		// Upper-casing makes the descriptor value case-insensitive; a value that matches no
		// constant makes valueOf throw IllegalArgumentException.
		this.mode = Mode.valueOf(StringUtils.upperCase(
				DescriptorHelper.getChildValue(descr, "Mode", true, this)));
		// An absent or empty Format falls back to "xls".
		this.format = OutputFormat.valueOf(StringUtils.upperCase(
				StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(
				     descr, "Format", false, this), "xls")));

		String sourceTypeStr = StringUtils.upperCase(
				DescriptorHelper.getChildValue(descr, "SourceType", false, this));

		// An absent SourceType stays null, which the checks at the end of the constructor reject
		// for READ and UPDATE.
		this.sourceType = 
		   StringUtils.isEmpty(sourceTypeStr) ? null : 
		   SourceType.valueOf(sourceTypeStr);

		this.staticUrl = DescriptorHelper.getChildValue(descr, "StaticURL", 
				false, this);

		this.cellInfos = Collections.unmodifiableList(
				DescriptorHelper.getChildren(descr, "CellInfo", false, this));
		// Defaults to the component id plus ".xls"; for XLSX an "x" is added unless the name
		// already ends with one, so id "report" gives "report.xlsx".
		String tempOutputFileName = DescriptorHelper.getChildValue(
				descr, "outputFileName", false, this);
		if ( StringUtils.isBlank( tempOutputFileName) ) {
			tempOutputFileName = new StringBuilder( getId()).append( ".xls")
					.toString();
		}
		if ( OutputFormat.XLSX == this.format) {
			if ( !tempOutputFileName.endsWith ( "x")) {
				tempOutputFileName = new StringBuilder( tempOutputFileName)
						.append( "x").toString();
			}
		}
		this.outputFileName = tempOutputFileName;
		// Only the exact lowercase text "true" turns these flags on; any other value, including
		// "TRUE", leaves them false.
		this.saveExcel = "true".equals( DescriptorHelper.getChildValue(
				descr, "SaveExcel", false, this));
		this.useHeader = "true".equals( DescriptorHelper.getChildValue(
				descr, "UseHeader", false, this));
		// READ and UPDATE need somewhere to load from, and STATIC also needs a non-blank URL;
		// WRITE may run without any source.
		if ( Mode.READ == this.mode || Mode.UPDATE == this.mode) {
			if ( this.sourceType == null ) {
				throw new RTXException( 
						"The required source type has not been set.");
			}

			if( SourceType.STATIC == this.sourceType
					&& StringUtils.isBlank ( this.staticUrl)) {
				throw new RTXException( 
						"The required static URL has not been set.");
			}
		}
	}

	@Override
	public HybridComponentBean createResultBean(final NavigationContext context)
			throws RTXException {
		try {
			HybridComponentBean bean = new HybridComponentBean();

			// With no workbook, READ returns an empty bean without data rows, UPDATE fails, and
			// WRITE creates a blank workbook of the configured format.
			Workbook tempWorkbook = this.getWorkbook( context);
			if ( tempWorkbook == null ) {
				if ( Mode.READ == this.mode ) {
					return bean;
				}
				else if ( Mode.UPDATE == this.mode ) {
					throw new RTXException( 
							"Unable to locate the Excel file to update/evaluate");
				}

				if ( OutputFormat.XLS == this.format ) {
					tempWorkbook = WorkbookFactory.createXLSWorkbook();
				}
				else if ( OutputFormat.XLSX == this.format ) {
					tempWorkbook = WorkbookFactory.createXLSXWorkbook();
				}
				else {
					throw new RTXException( new StringBuilder(
							"Unsupported file format: '")
							.append( this.format)
							.append( "'").toString());
				}
			}

			final Workbook workbook = tempWorkbook;

			//set workbook to be able to reuse styles
			WorkbookHelper wbHelper = new WorkbookHelper( workbook, 
					this.getManager());

			// In WRITE and UPDATE this first pass writes the request arrays into cells and stores
			// the written text as each column's "<id>Array".
			boolean write = Mode.WRITE == this.mode || Mode.UPDATE == this.mode;
			for ( Element cellInfo : this.cellInfos ) {
				this.processCellInfo( wbHelper, cellInfo, bean, context, 
						write);
			}

			//can be used if more cells (single cells/cell ranges)
			//must be written onto the file in edit mode
			this.setDynamicCells( wbHelper, bean, context);

			//update records in the component data
			if ( Mode.UPDATE == this.mode ) {
				// The UPDATE second pass runs after the dynamic cells are set and reads each
				// column back, replacing "<id>Array" and "<id>_codes" with the values as stored in
				// the sheet.
				for ( Element cellInfo : this.cellInfos ) {
					this.processCellInfo( wbHelper, cellInfo, bean,
							context, false);
				}
			}

			//Dynamic, used to get a list of selected cells back in the 
			//current unit context
			this.readDynamicCells( wbHelper, bean, context);

			if ( this.saveExcel && workbook != null) {
				OutputStream out = null;
				try {
					// The request value "<id>.excelFileName" overrides the configured name; ".xls"
					// is added when there is no dot, then "x" for XLSX, so "out" becomes
					// "out.xlsx".
					String fileName = StringUtils.defaultIfBlank(
							context.getString( new StringBuilder( 
									getId())
									.append( ".excelFileName").toString(), 
									Scope.REQUEST), 
							this.outputFileName);
					if ( fileName.indexOf(".") == -1 ) {
						fileName += ".xls";
					}
					if ( OutputFormat.XLSX == this.format && !fileName.endsWith( "x") ) {
						fileName += "x";
					}
					BlobRepository repository = this.getModelService( )
							.getDomainModel( )
							.getBlobRepository("DEFAULT_BLOB_REPOSITORY");
					// The workbook goes to the "DEFAULT_BLOB_REPOSITORY" with session duration,
					// through a SerializableObject that writes the workbook when the builder asks
					// for it; the blob is then registered in the context and exposed under
					// "excel".
					VolatileResource volatileResource = VolatileResourceBuilder
							.on( repository) 
							.duration( Duration.VOLATILE_SESSION)
							.path( fileName)
							.write( new SerializableObject() {
								public void write(OutputStream output) throws IOException {
									workbook.write( output);
								}
					});
					VolatileResources.register( context, volatileResource);
					bean.put( "excel", volatileResource.getBlob( ));
				}
				finally {
					IOUtils.closeQuietly( out);
				}
			}

			// Row data is built only when the request is not flagged as inside an operation; in an
			// operation the bean carries just the keyed arrays.
			if ( !context.getBoolean(
					"com.cyderex.rtx.IN_OPERATION", Scope.REQUEST ) ) {
				this.updateDataProperties( bean);
			}
			
			return bean;
		}
		catch ( Throwable e ) {
			// Every failure is logged; inside an operation the caller gets a bean with result code
			// "error" instead of an exception, otherwise an RTXException is rethrown as is and
			// anything else is wrapped.
			this.logError( "Unable to execute the Excel component service", e);

			if( context.getBoolean( 
					"com.cyderex.rtx.IN_OPERATION", Scope.REQUEST ) ) {
				HybridComponentBean failureBean = new HybridComponentBean( );
				failureBean.setResultCode( "error" );
				return failureBean;
			}

			if ( e instanceof RTXException ) {
				throw ( RTXException ) e;
			}

			throw new RTXException( e);
		}
	}

	/**
	 * Turns the column arrays into row maps: row i holds value i of each column, keyed by both the
	 * column's id and its name. Columns ["x","y"] and ["z"] give two rows, the second lacking the
	 * shorter column's keys. The data size is reported as at least 1 even when there are no rows.
	 */
	protected void updateDataProperties(HybridComponentBean bean) {
		List<Map<String, Object> > rowBeans = new ArrayList<Map<String,Object>>( );
		for ( Element cellInfo : this.cellInfos ) {
			String id = cellInfo.attributeValue( "id", "");
			String name = cellInfo.attributeValue("name", "");
			//now create a row for each value into the bean
			Object[] values = BeanHelper.asObjectArray( bean.get( 
					new StringBuilder( id)
					.append( "Array")
					.toString( )) );
			for ( int i = 0; i < values.length; i++ ) {
				Map<String, Object> rowBean = null;
				if ( rowBeans.size() <= i ) {
					rowBean = new HashMap<String, Object>( );
					rowBeans.add( rowBean );
				}
				else {
					rowBean = rowBeans.get(i);
				}
				rowBean.put( id, values[i]);
				rowBean.put( name, values[i]);
			}
		}
		bean.setData( rowBeans.toArray( ));
		bean.setDataSize( new Integer( Math.max( 1, rowBeans.size( ) ) ) );
	}

	protected void processCellInfo(WorkbookHelper wbHelper, Element cellInfo,
			HybridComponentBean resultBean, NavigationContext context,
			boolean write)
			throws RTXException {
		// A header cell is written only in a write pass with useNameAsHeader, and its text is the
		// columnName attribute added in front of the input values.
		boolean useNameAsHeader = write
				&& "true".equals( cellInfo.attributeValue( "useNameAsHeader") );

		// The request value "<id>.<cellId>CellSheet" overrides the sheet attribute; when both are
		// empty, getSheet uses the first sheet.
		String cellSheet = context.getString( new StringBuilder( 
				this.getId())
				.append( ".")
				.append( cellInfo.attributeValue( "id", ""))
				.append( "CellSheet")
				.toString( ), Scope.REQUEST);

		cellSheet = StringUtils.defaultIfEmpty(
				cellSheet, cellInfo.attributeValue( "sheet", ""));
		Sheet sheet = this.getSheet( cellSheet, wbHelper);

		//use the header
		int columnIndex = this.getColumnIndex( cellInfo, sheet, wbHelper);

		//compute the first and last row
		String[] range = StringUtils.splitPreserveAllTokens(
				cellInfo.attributeValue( "rows", ""), ":");
		// Rows here are 1-based, with lastRow inclusive, until startRow is decremented below. By
		// default every row is read, and with useHeader row 1 is skipped as the header.
		int startRow = 1;
		int lastRow = sheet.getLastRowNum() + 1;
		if ( useHeader ) {
			startRow++;
		}

		//in edit mode, retrieve the input array first
		Object[] writeValues = null;
		if ( write ) {
			writeValues = BeanHelper.asObjectArray( context.get( new StringBuilder(
					getId())
					.append( ".")
					.append( cellInfo.attributeValue( "id", ""))
					.toString( ), Scope.REQUEST) );
			if ( useNameAsHeader) {
				writeValues = ArrayUtils.add( writeValues, 0,
						cellInfo.attributeValue( "columnName", ""));
			}
			// In write passes the range follows the input length: three values with useHeader give
			// startRow 2 and lastRow 4. A null input sets lastRow to 0, so nothing is written.
			lastRow = writeValues != null ? 
					writeValues.length + startRow - 1 : 0;
		}

		// "a:b" sets both bounds. In a write pass, "a:" moves the end so the input starts at row
		// a: three values without header give lastRow 3, then 3 + 5 - 1 = 7 for "5:", rows 5 to 7.
		// A single "n" selects only row n.
		if ( range.length == 2 ) {
			if ( !StringUtils.isBlank( range[ 0 ] ) ) {
				startRow = NumberUtils.toInt( range[ 0 ] );
			}
			if ( !StringUtils.isBlank( range[ 1 ])) {
				lastRow = NumberUtils.toInt( range[1]);
			}
			else if( write && !StringUtils.isBlank( range[ 0 ] ) ) {
				lastRow += NumberUtils.toInt(range[0]) - ( useHeader ? 2 : 1 );
			}
		}
		else if ( range.length == 1 && !StringUtils.isBlank( range[0]) ) {
			startRow = lastRow = NumberUtils.toInt( range[ 0 ] );
		}

		// After this startRow is a 0-based index, and lastRow works as the exclusive 0-based end
		// of the loop.
		startRow--;

		//retrieve or set the values
		List<Object> values = new ArrayList<Object>( 
				Math.abs ( lastRow - startRow )) ;
		List<String> codes = new ArrayList<String>(
				Math.abs ( lastRow - startRow));
		int index = wbHelper.wb.getSheetIndex( sheet );
		// Codes name a sheet only when it is not the first one, using its 1-based position as
		// text, so first-sheet codes are plain references such as B4.
		String sheetName = index > 0 ? Integer.toString( index + 1) : null;
    for ( int i = startRow; i < lastRow; i++ ) {
			boolean isHeader = useNameAsHeader && i == startRow;
			CellReference cellRef = new CellReference( 
					sheetName, i, columnIndex, false, false);
			codes.add (cellRef.formatAsString( ));
			Row row = sheet.getRow( i );
			// When reading, a missing row or cell adds null so that values stay aligned with
			// codes; when writing, the row or cell is created.
			if ( row == null ) {
				if ( !write) {
				  values.add( null);
				  continue;
				}
				row = sheet.createRow( i );
			}
			Cell cell = row.getCell( columnIndex );
			if ( cell == null ) {
				if ( !write ) {
				  values.add( null);
				  continue;
				}
				cell = row.createCell(columnIndex);
			}

			if ( !write ) {
				values.add( wbHelper.getCellValue(cell, 
						cellInfo.attributeValue( "type", "")) );
			}
			else if( write ) {
				Object value = null;
				try {
					// If the input is shorter than the range or missing, the failed lookup leaves
					// value null, and setCellValue then leaves the cell untouched and records
					// null.
					value = Array.get( writeValues, i - startRow );
				}
				catch ( Throwable e ) { /* noop */ }
				values.add( this.setCellValue( 
						cell, cellInfo, value, isHeader, wbHelper) );
			}
		}

		// Auto-sizing is done only when the workbook will be saved.
		if ( write && this.saveExcel && 
				"true".equals(cellInfo.valueOf( "@autoSizeColumn"))) {
			sheet.autoSizeColumn( columnIndex);
		}

		// Only trailing null or empty values are removed, starting from the end; blanks at the
		// start or in the middle stay, and codes are cut to the same length.
		if ( "true".equals( cellInfo.valueOf( "@removeBlankRows") )) {
			ListIterator< Object > iter = values.listIterator(values.size());
			while ( iter.hasPrevious( )) {
				Object entry = iter.previous( );
				if( !BeanHelper.isNullOrEmptyString( entry ) ) {
					break;
				}
				iter.remove( );
			}

			//The list of codes has the same size of the values list
			codes = codes.subList(0, values.size());
		}
		
		// These keys are what updateDataProperties and the UPDATE read pass depend on.
		resultBean.put( new StringBuilder( cellInfo.attributeValue( "id", ""))
				.append( "Array" )
				.toString( ), values.toArray( ));
		resultBean.put( new StringBuilder( cellInfo.attributeValue( "id", ""))
				.append( "_codes" )
				.toString( ), codes.toArray( ));
	}

	private void setDynamicCells(WorkbookHelper wbHelper, 
			DefaultOperationBean resultBean, NavigationContext context) 
					throws RTXException {
		// "<id>.cellCodes" and "<id>.cellValues" are parallel arrays of references such as
		// "Sheet2!C5" and their text values; if either is empty nothing happens, and if their
		// lengths differ the call fails.
		String[] codes = BeanHelper.asStringArray( context.get( new StringBuilder(
				getId())
				.append( ".cellCodes")
				.toString( ), Scope.REQUEST) );
		String[] values = BeanHelper.asStringArray( context.get( new StringBuilder(
				getId())
				.append( ".cellValues")
				.toString( ), Scope.REQUEST) );

		if ( ArrayUtils.isEmpty( codes) || ArrayUtils.isEmpty( values) ) {
			return;
		}

		if ( codes.length != values.length ) {
			throw new RTXException( 
					"The length of the input array of cells codes " +
							"differs from the length of the input cells values");
		}

		boolean write = Mode.WRITE == this.mode || Mode.UPDATE == this.mode;

		for ( int i = 0; i < codes.length; i++ ) {
			CellReference cellRef = new CellReference( codes[ i ] );

			//now retrieve or create the row
			String sheetName = StringUtils.defaultIfEmpty(
					cellRef.getSheetName(), "1");
			Sheet sheet = this.getSheet( sheetName, wbHelper);

			int rowIndex = cellRef.getRow( );
			Row row = sheet.getRow( rowIndex );

			// In READ mode a missing row or cell is an error; in WRITE and UPDATE it is created.
			if ( row == null ) {
				if ( !write ) {
					throw new RTXException( new StringBuilder( 
							"Unable to locate the '")
							.append ( rowIndex + 1)
							.append( "' row into the sheet '")
							.append( sheetName)
							.append( "'" )
							.toString( ) );
				}
				row = sheet.createRow( rowIndex );
			}

			int columnIndex = cellRef.getCol( );
			Cell cell = row.getCell( columnIndex );
			if ( cell == null ) {
				if ( !write) {
					throw new RTXException( new StringBuilder(
							"Unable to locate the '")
							.append ( columnIndex + 1)
							.append ( "' cell at the '")
							.append ( rowIndex + 1)
							.append ( "' row  into the sheet '")
							.append( sheetName)
							.append( "'")
							.toString( ) );
				}
				cell = row.createCell(columnIndex);
			}

			// Dynamic values are written as given, without the type conversion and styling that
			// setCellValue applies to columns.
			wbHelper.setCellValue( cell, values[ i ] );
		}
	}

	private void readDynamicCells(WorkbookHelper wbHelper,
			DefaultOperationBean resultBean, NavigationContext context)
					throws RTXException {
		// Reads the cells listed in "<id>.outCellCodes" in the same order, adding null for a
		// missing row or cell, and publishes them as "cellValues" and "cellCodes".
		String[] codes = BeanHelper.asStringArray( context.get( new StringBuilder(
				getId( ) )
				.append( ".outCellCodes" )
				.toString( ), Scope.REQUEST) );

		if ( ArrayUtils.isEmpty( codes) ) {
			return;
		}

		List<Object> values = new ArrayList<Object>( );
		for ( int i = 0; i < codes.length; i++ ) {
			CellReference cellRef = new CellReference( codes[ i ] );

			String sheetName = StringUtils.defaultIfEmpty(
					cellRef.getSheetName(), "1");
			Sheet sheet = this.getSheet( sheetName, wbHelper);

			int rowIndex = cellRef.getRow( );
			Row row = sheet.getRow( rowIndex );

			if ( row == null ) {
				values.add( null);
			}
			else {
				int columnIndex = cellRef.getCol( );
				Cell cell = row.getCell( columnIndex );
				if ( cell == null ) {
					values.add( null);
				}
				else {
					values.add( wbHelper.getCellValue( cell ) );
				}
			}
		}

		resultBean.put( "cellValues", values.toArray( ));
		resultBean.put( "cellCodes", codes );
	}

	/**
	 * With UseHeader the column is found by matching columnName against the cell values of row 0,
	 * and it fails if there is no header row or no match. Otherwise a numeric "column" attribute
	 * is taken as a 0-based index ("3" gives 3), and anything else goes through
	 * convertColStringToNum.
	 */
	private int getColumnIndex(Element cellInfo, Sheet sheet, WorkbookHelper wbHelper)
			throws RTXException {
		int columnIndex = 0;
		if ( this.useHeader ) {
			String columnName = cellInfo.attributeValue( "columnName", "");
			Row header = sheet.getRow( 0);

			if ( header == null ) {
				throw new RTXException( "Unable to locate the header row" );
			}

			int first = header.getFirstCellNum( );
			int last = header.getLastCellNum( );

			for ( int i = first; i < last; i++ ) {
				Cell cell = header.getCell( i ) ;
				if ( columnName.equals( wbHelper.getCellValue( cell) ) ) {
					return i;
				}
			}

			throw new RTXException( new StringBuilder(
					"Unable to locate the header column having name: '") 
					.append ( columnName)
					.append ("'").toString() );
		}

		String column = cellInfo.attributeValue( "column", "") ;
		columnIndex = NumberUtils.toInt( column, 
				WorkbookHelper.convertColStringToNum( column) );
		return columnIndex;
	}

	protected Workbook getWorkbook(final NavigationContext context)
			throws RTXException {
		InputStream input = null;

		//retrieve the blob from the component input parameters
		if ( SourceType.BLOB == this.sourceType ) {
			try {
				String paramName = new StringBuilder( 
						getId())
						.append( ".blob")
						.toString( );
				Blob blob = Blobs.of( context.get( paramName, Scope.REQUEST), 
						this.getManager() );
				if ( blob == null ) {
					return null;
				}
				input = blob.getInputStream( );
				if ( input == null ) {
					return null;
				}

				return WorkbookFactory.create( input );
			}
			catch ( Exception e ) {
				throw new RTXException("Unable to create the workbook", e );
			}
			finally {
				IOUtils.closeQuietly( input);
			}
		}

		//It can be a static or a dynamic path
		String url = null;
		if ( SourceType.STATIC == this.sourceType ) {
			url = this.staticUrl;
		}
		else if ( SourceType.DYNAMIC == this.sourceType ) {
			url = BeanHelper.asString( context.get(  new StringBuilder( 
					getId())
					.append( ".url")
					.toString( ), Scope.REQUEST) );
		}

		if ( StringUtils.isBlank( url ) ) {
			return null;
		}

		CloseableHttpClient client = null;
		try {
			// HTTP and HTTPS go through the shared client service and return from inside the
			// handler. Only 2xx responses are parsed, an empty entity gives null, and parse errors
			// are wrapped in IOException to fit the handler's signature.
			if ( url.startsWith( "http://") 
					|| url.startsWith( "https://") ) {
				HttpClientService httpClientService = 
						DefaultHttpClientService.get( this.getManager( ) );
				client = httpClientService.getHttpClient( 
						HttpClientConfiguration.DEFAULT);
				HttpGet httpGet = new HttpGet( url );
				return client.execute( httpGet , new ResponseHandler<Workbook>() {
					@Override
					public Workbook handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status >= 200 && status < 300) 
						{
							HttpEntity entity = response.getEntity( );
							try { 
								return ( entity != null ) 
										? WorkbookFactory.create( entity.getContent( ))
												: null ;
							}
							catch ( IOException e ) {
								throw e;
							}
							catch ( Exception e ) {
								throw new IOException( e);
							}
						}
						else {
							throw new ClientProtocolException(
									new StringBuilder( 
											"Unexpected response status: ")
											.append( status)
											.toString( ));
						}
					}
				});
			}
			else if ( StringUtils.contains( url, "://") ) {
				input = new URL( url ).openStream( );
			}
			else {
				input = this.getManager().getResourceStream( url );
			}

			return WorkbookFactory.create(	input );
		}
		catch ( Exception e ) {
			// Any failure, including a non-2xx status, is reported with the URL in the message;
			// the finally block closes both the stream and the HTTP client.
			throw new RTXException( new StringBuilder( 
					"Unable to create the workbook from url: '") 
					.append ( url ) 
					.append ("'").toString( ), e);
		}
		finally {
			IOUtils.closeQuietly( input);
			if( client != null ) {
				try {
					client.close( );
				}
				catch ( Throwable e) { }
			}
		}
	}

	/**
	 * A non-numeric, non-blank name is looked up by name; digits are a 1-based position, and blank
	 * means the first sheet. For example, "2" looks up getSheetAt(1) and, if a sheet must be
	 * created, it is named "Sheet2". In READ mode lookup errors propagate; in WRITE and UPDATE a
	 * failed or missing lookup creates the sheet.
	 */
	protected Sheet getSheet(String sheetName, WorkbookHelper wbHelper) throws RTXException {
		Sheet sheet = null;
		try {
			if ( !NumberUtils.isDigits( sheetName)
					&& !StringUtils.isBlank( sheetName))  {
				sheet = wbHelper.wb.getSheet( sheetName ) ;
			}
			else {
				int index = !StringUtils.isBlank( sheetName) ? 
						NumberUtils.toInt( sheetName) - 1 : 0;
				sheetName = new StringBuilder( "Sheet")
						.append( index + 1)
						.toString( );
				sheet = wbHelper.wb .getSheetAt( index ) ;
			}
		}
		catch ( Exception e ) {
		  if ( Mode.READ == this.mode) {
		    throw new RTXException( new StringBuilder( 
					"Unable to retrieve the workbook sheet for " +
							"the name or position '")
					.append( sheetName)
					.append( "'" )
					.toString( ), e);
			}
		}
		if ( sheet == null ) {
			if ( Mode.WRITE == this.mode || Mode.UPDATE == this.mode ) {
				return wbHelper.createSheet(sheetName );
			}

			throw new RTXException( new StringBuilder( 
					"Unable to retrieve the workbook sheet for " +
							"the name or position '")
					.append( sheetName)
					.append( "'" )
					.toString( ) );
		}

		return sheet;
	}

	/**
	 * A null value leaves the cell unchanged and returns null. Types are compared ignoring case;
	 * date, time and timestamp must follow the java.sql valueOf formats, and unparsable numbers
	 * become 0 through NumberUtils. If the conversion or styling throws, the raw text is written
	 * instead. The return value is always the text form of the input.
	 */
	protected Object setCellValue(Cell cell, Element cellInfo, Object value,
			boolean isHeader, WorkbookHelper wbHelper) {
		if ( value == null ) {
			return null;
		}

		String stringValue = value.toString( );
		try {
			if ( isHeader ) {
				cell.setCellValue( wbHelper.createRichTextString( stringValue ) );
			}
			else {
				String type = cellInfo.attributeValue( "type", "");
				if("date".equalsIgnoreCase(type)) {
					cell.setCellValue(Date.valueOf(stringValue));
				}
				else if("time".equalsIgnoreCase(type)) {
					cell.setCellValue(Time.valueOf(stringValue));
				}
				else if("timestamp".equalsIgnoreCase(type)) {
					cell.setCellValue(Timestamp.valueOf(stringValue));
				}
				else if("image".equalsIgnoreCase( type )
						|| "blob".equalsIgnoreCase(type) ) {
					cell.setCellValue( wbHelper.createRichTextString( stringValue ));
				}
				else if("float".equalsIgnoreCase(type)) {
					cell.setCellValue( NumberUtils.toDouble( stringValue));
				}
				else if("integer".equalsIgnoreCase(type)) {
					cell.setCellValue( NumberUtils.toInt( stringValue) );
				}
				else if("decimal".equalsIgnoreCase(type)
						|| "number".equalsIgnoreCase(type) || "bigDecimal".equalsIgnoreCase(type)) {
					cell.setCellValue( NumberUtils.toDouble(stringValue) );
				}
				else if("boolean".equalsIgnoreCase(type)) {
					cell.setCellValue( LocalizationHelper.toBoolean(stringValue));
				}
				else {
					cell.setCellValue( wbHelper.createRichTextString(stringValue));
				}
			}

			// With preserveCellStyle="true" the cell keeps its existing formatting, for example a
			// template cell being updated.
			if ( !"true".equals( cellInfo.attributeValue( "preserveCellStyle" ))) {
				cell.setCellStyle( getCellStyle( isHeader, wbHelper, cellInfo) );
			}
		}
		catch ( Exception e) {
			try {
				cell.setCellValue( wbHelper.createRichTextString( stringValue));
			}
			catch ( Exception e1) { /* ignored */ }
		}

		return stringValue;
	}
	
	/**
	 * Builds a property map: dataFormat comes from the dataFormat attribute or, when that is
	 * blank, from the localization pattern for subType (or type). Then each "key: value" pair from
	 * the "headerStyle" or "valueStyle" attribute is added, and these pairs can override
	 * dataFormat. Entries that do not split into exactly two parts are ignored.
	 */
	public CellStyle getCellStyle( boolean isHeader, WorkbookHelper wbHelper,  Element cellInfo )
			throws RTXException {
		String stylePrefix = isHeader ? "header" : "value";
		
		Map< String, String > styleProps = new HashMap<String, String>();
		// the data format, if any, is evaluated against the type (or subtype, if existing)
		// when the type is a number, date or time
		String type = "string";
		if (! isHeader) { // headers are to be always treated as strings
			type = cellInfo.attributeValue("type", ""); 
			if (ArrayUtils.contains(TYPES_WITH_DATA_FORMAT, type)) {
				String dataFormat = cellInfo.attributeValue("dataFormat", ""); // specific configuration has priority
				if (StringUtils.isBlank(dataFormat)) {
					// check subtype
					type = StringUtils.defaultIfEmpty(
							cellInfo.attributeValue("subType", ""), 
							cellInfo.attributeValue("type", ""));
					dataFormat = getManager().getLocalizationService().getPattern(type, null);
				}
				styleProps.put("dataFormat", dataFormat) ;
			}
		}
		
		String style = cellInfo.attributeValue( new StringBuilder( stylePrefix
				).append( "Style" )
				.toString( ) );
		
		if ( !StringUtils.isBlank( style ) ) {
			//parse the style property by property
			String[] props = StringUtils.split(style, ";" );
			for ( int i = 0; i < props.length; i++ ) {
				String[] prop = StringUtils.split( props[ i ], ":" );
				if ( prop != null && prop.length == 2 ) {
					styleProps.put( prop[ 0].trim( ), prop[1].trim( ) );
				}
			}
		}

		// A style with the same properties is reused when the helper finds one; otherwise a new
		// style is created and configured from the same map.
		CellStyle cellStyle = wbHelper.getStyle( styleProps );
		if ( cellStyle == null ) {
			cellStyle = wbHelper.createNewStyle( styleProps);
			wbHelper.configureStyle( cellStyle, styleProps);
		}

		return cellStyle;
	}
}
