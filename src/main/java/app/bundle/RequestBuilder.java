/*
 * Passes a book context, book, chapter, title and collection type to the XML handler it creates.
 * createHandler copies the current field values into a new BundleXmlHandler, so the setters must
 * run before a handler is made. Changes made after that do not reach an existing handler.
 */
package app.bundle;

import config.CollectionType;

import model.Book;
import model.BookContext;
import model.Chapter;

import parser.XmlHandler;
import parser.XmlParser;

public class RequestBuilder extends XmlParser {
	
	private BookContext project;
	private Book bookCollection;
	private Chapter book;
	private String title;
	private CollectionType collectionType;
	
	public RequestBuilder() {
		super();
		// Title starts as an empty string rather than null, so a handler gets a string unless
		// setTitle is given null.
		this.title = "";
		this.collectionType = null;
	}
	
	@Override
	protected XmlHandler createHandler() {
		BundleXmlHandler handler = new BundleXmlHandler();
		handler.setProject(this.project);
		handler.setBookCollection(this.bookCollection);
		handler.setBook(this.book);
		handler.setTitle(this.title);
		handler.setCollectionType(this.collectionType);
		return handler;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public void setBook(Chapter book) {
		this.book = book;
	}

	public void setBookCollection(Book bookCollection) {
		this.bookCollection = bookCollection;
	}

	public void setProject(BookContext project) {
		this.project = project;
	}
}
