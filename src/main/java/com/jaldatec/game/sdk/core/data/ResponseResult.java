/*
 * Generic response wrapper that carries one parsed object, a list of them, or both, plus paging
 * details; all three are fixed at construction.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;
import java.util.List;

public class ResponseResult<Type> implements Serializable {
	
	private Type object;
	private List<Type> objects;
	private Pagination pagination;
	
	public ResponseResult(Type object, List<Type> objects, Pagination pagination) {
		this.object = object;
		this.objects = objects;
		this.pagination = pagination;
	}

	public Type getObject() {
		return object;
	}

	public List<Type> getObjects() {
		return objects;
	}

	public Pagination getPagination() {
		return pagination;
	}

	/**
	 * Has no setters and no constructor arguments, so its fields stay 0 unless a reflective
	 * deserializer such as Gson fills them by their snake_case names.
	 */
	public static class Pagination implements Serializable {

		private int page;
		private int per_page;
		private int total_pages;
		private int total_count;
		
		public int getPage() {
			return page;
		}
		
		public int getPerPage() {
			return per_page;
		}
		
		public int getTotalPages() {
			return total_pages;
		}

		public int getTotalCount() {
			return total_count;
		}
		
	}
	
}
