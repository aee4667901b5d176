package app.bundle;

import config.CollectionType;

import model.Book;
import model.BookContext;
import model.Chapter;

import parser.XmlHandler;
import parser.XmlParser;

public class RequestBuilder extends XmlParser {
	
	private BookContext config;
	private Book order;
	private Chapter sort;
	private String title;
	private CollectionType filter;
	
	public RequestBuilder() {
		super();
		this.title = "";
		this.filter = null;
	}
	
	@Override
	protected XmlHandler createHandler() {
		BundleXmlHandler handler = new BundleXmlHandler();
		handler.setProject(this.config);
		handler.setCurrentBookshelf(this.order);
		handler.setCurrentBook(this.sort);
		handler.setTitle(this.title);
		handler.setCollectionType(this.filter);
		return handler;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public void setSort(Chapter sort) {
		this.sort = sort;
	}

	public void setOrder(Book order) {
		this.order = order;
	}

	public void setConfig(BookContext config) {
		this.config = config;
	}
}
