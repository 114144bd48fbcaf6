/*
 * Helpers that flatten an exception into one '#'-separated line, and replace or split text without
 * regular expressions. printError swaps tabs and line breaks in the message for spaces through
 * replace, then appends every stack frame via printStrackTrace.
 */
package com.ixnodor.agent.app.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static String printStrackTrace(StackTraceElement[] stes){
		StringBuilder sb=new StringBuilder();
		for(StackTraceElement ste:stes){
			sb.append(ste.toString()).append("#");
		}
		return sb.toString();
	}
	
	public static String printError(Throwable e){
		StringBuilder sb=new StringBuilder();
		String msg=e.getMessage();
		if(msg!=null){
			msg=replace(msg,"\t"," ");
			msg=replace(msg,"\r"," ");
			msg=replace(msg,"\n"," ");
			sb.append(msg).append("#");
		}else{
			sb.append("No messages.").append("#");
		}
		StackTraceElement[] stes=e.getStackTrace();
		sb.append(printStrackTrace(stes));
		return sb.toString();
	}
	
	/**
	 * Slides a window sb2 of target's length over ori. A full window equal to target emits rep and
	 * empties; otherwise its first char is emitted and the window slides on. Whatever is left is
	 * flushed at the end. Example: ori 'aXbX', target 'X', rep '-' gives 'a-b-'. Null arguments,
	 * no match or an empty target return ori unchanged.
	 */
	public static String replace(String ori,String target,String rep){
		String rtn=ori;
		if(ori!=null&&rep!=null&&target!=null&&ori.indexOf(target)>=0){
			StringBuilder sb=new StringBuilder();
			StringBuilder sb2=new StringBuilder();
			int cc=0;
			int len=target.length();
			for(int i=0;i<ori.length();i++){
				char c=ori.charAt(i);
				sb2.append(c);
				int l2=sb2.length();
				if(l2==len){
					if(sb2.toString().equals(target)){
						sb.append(rep);
						sb2.delete(0, sb2.length());
					}else{
						sb.append(sb2.charAt(0));
						sb2.delete(0, 1);
					}
				}
				cc++;
			}
			sb.append(sb2);
			rtn=sb.toString();
		}
		return rtn;
	}
	
	public static String replace(String ori,char delimiter,String rep){
		String rtn=ori;
		if(ori!=null&&rep!=null&&ori.indexOf(String.valueOf(delimiter))>=0){
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<ori.length();i++){
				char c=ori.charAt(i);
				if(c==delimiter){
					sb.append(rep);
				}else{
					sb.append(c);
				}
			}
			rtn=sb.toString();
		}
		return rtn;
	}
	
	/**
	 * Empty tokens are dropped, so 'a;;b;' gives [a, b]; null input gives an empty list.
	 */
	public static List<String> split(char delimiter,String ori){
		List<String> rtn=new ArrayList<String>();
		if(ori!=null){
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<ori.length();i++){
				char c= ori.charAt(i);
				if(c==delimiter){
					if(sb.length()>0){
						if(sb.length()>0){
							rtn.add(sb.toString());
							sb.delete(0, sb.length());
						}
					}
				}else{
					sb.append(c);
				}
			}
			if(sb.length()>0){
				rtn.add(sb.toString());
			}
		}
		return rtn;
	}
	
	public static void main(String[] args){
		String mailToAddr="someone@mail.example;";		
		if(mailToAddr==null||mailToAddr.trim().equals("")){
			throw new RuntimeException("Can't get mail to info,please check the configuration:ULSReport");
		}
		// The trailing ';' yields no empty token, so a one-element list is printed.
		List<String> mailTo=split(';',mailToAddr);
		System.out.println(mailTo);
	}
}
